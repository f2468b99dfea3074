/*
 * Checks a file access request and audits it without touching the file. handle takes the URI from
 * the uri or path argument and rejects blank or unsupported values. It takes the operation from
 * the operation argument, falling back to the request action, classifies it as files.read or
 * files.write, and appends a file.sensitive.accessed event. Operations that look like creation
 * also append a file.created event. The reply echoes the escaped operation and URI with performed
 * set to false.
 */
package io.melsaren.runtime.audit;

import io.melsaren.runtime.bridge.BridgeHandler;
import io.melsaren.runtime.bridge.BridgeRequest;
import io.melsaren.runtime.bridge.BridgeResponse;
import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class MelsarenSensitiveFileAuditBridge implements BridgeHandler {
    private final OpenLogWriter openLogs;

    public MelsarenSensitiveFileAuditBridge(OpenLogWriter openLogs) {
        this.openLogs = openLogs == null ? OpenLogWriter.noop() : openLogs;
    }

    @Override
    public BridgeResponse handle(BridgeRequest request) {
        String uri = MelsarenAuditJson.firstString(request.argsJson(), "uri", "path");
        if (uri.isBlank()) {
            return BridgeResponse.error(request.id(), "files.uri_required", "File bridge requires a URI.");
        }
        if (!isSupportedUri(uri)) {
            return BridgeResponse.error(request.id(), "files.uri_invalid", "File bridge URI must be app-scoped, user-selected, media, document, or content URI.");
        }
        String operation = MelsarenAuditJson.string(request.argsJson(), "operation");
        if (operation.isBlank()) {
            operation = request.action();
        }
        String permission = permissionFor(request, operation);
        boolean created = isCreation(operation);
        // The access event is appended before any creation event, so a creating request leaves two
        // entries under the same permission.
        openLogs.append(OpenLogEvent.create("file.sensitive.accessed", request.appId(), permission, request.tps(), "", "audited",
                OpenLogEvent.jsonDetails("requestId", request.id(), "uri", uri, "operation", operation)));
        if (created) {
            openLogs.append(OpenLogEvent.create("file.created", request.appId(), permission, request.tps(), "", "created",
                    OpenLogEvent.jsonDetails("requestId", request.id(), "uri", uri, "operation", operation)));
        }
        return BridgeResponse.ok(request.id(), "{\"audited\":true,\"performed\":false,\"operation\":\""
                + MelsarenAuditJson.escape(operation) + "\",\"uri\":\""
                + MelsarenAuditJson.escape(uri) + "\"}");
    }

    private static String permissionFor(BridgeRequest request, String operation) {
        String normalizedOperation = operation == null ? "" : operation.toLowerCase(Locale.ROOT);
        // Matching is by substring, so "delete" and "exportAll" both give files.write, and any
        // operation under the files.write module does too, whatever its name.
        if ("files.write".equals(request.module()) || normalizedOperation.matches(".*(write|save|create|delete|remove|update|import|export).*")) {
            return "files.write";
        }
        return "files.read";
    }

    private static boolean isCreation(String operation) {
        String normalizedOperation = operation == null ? "" : operation.toLowerCase(Locale.ROOT);
        // Delete, remove, update and import need write permission but are not creations, so
        // "delete" logs one event and "save" logs two.
        return normalizedOperation.matches(".*(write|save|create|export).*");
    }

    private static boolean isSupportedUri(String value) {
        String trimmed = value.trim();
        // Absolute paths, any backslash and any ".." segment are rejected before parsing, so
        // "a/../b" fails while "a..b" is not caught here.
        if (trimmed.startsWith("/") || trimmed.startsWith("\\") || trimmed.contains("\\") || hasParentSegment(trimmed)) {
            return false;
        }
        try {
            URI uri = new URI(trimmed);
            String scheme = uri.getScheme();
            if (scheme == null || scheme.isBlank()) {
                // A path without a scheme must be 1 to 512 characters from this set and must not
                // start with a dot, so "notes/today.txt" passes and ".cache/x" fails.
                return trimmed.matches("[A-Za-z0-9._/-]{1,512}") && !trimmed.startsWith(".");
            }
            String normalized = scheme.toLowerCase(Locale.ROOT);
            return "content".equals(normalized)
                    || "user-selected".equals(normalized)
                    || "media".equals(normalized)
                    || "document".equals(normalized)
                    || ("melsaren".equals(normalized) && trimmed.startsWith("melsaren://app-data/"));
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private static boolean hasParentSegment(String value) {
        for (String segment : value.split("/")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }
}
