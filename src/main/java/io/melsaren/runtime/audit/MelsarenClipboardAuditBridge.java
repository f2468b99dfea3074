/*
 * Records an audit event for each clipboard bridge request without ever touching the clipboard.
 * handle lowercases the action and routes the request to write or read, and otherwise returns an
 * unknown-action error. Each of the two paths appends one OpenLogEvent to the writer fixed at
 * construction. The JSON reply always reports performed as false.
 */
package io.melsaren.runtime.audit;

import io.melsaren.runtime.bridge.BridgeHandler;
import io.melsaren.runtime.bridge.BridgeRequest;
import io.melsaren.runtime.bridge.BridgeResponse;
import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;

import java.util.Locale;

public final class MelsarenClipboardAuditBridge implements BridgeHandler {
    private final OpenLogWriter openLogs;

    public MelsarenClipboardAuditBridge(OpenLogWriter openLogs) {
        // A null writer is swapped for the no-op writer, so the append calls below never need a
        // null check.
        this.openLogs = openLogs == null ? OpenLogWriter.noop() : openLogs;
    }

    @Override
    public BridgeResponse handle(BridgeRequest request) {
        String action = request.action().toLowerCase(Locale.ROOT);
        // The write test runs first, so a request whose module is clipboard.write is treated as a
        // write even when its action is read.
        if (isWrite(request, action)) {
            return write(request, action);
        }
        if (action.matches("read|readtext|get")) {
            return read(request, action);
        }
        return BridgeResponse.error(request.id(), "clipboard.action_unknown", "Unknown clipboard action: " + request.action());
    }

    private BridgeResponse read(BridgeRequest request, String action) {
        openLogs.append(OpenLogEvent.create("clipboard.read.requested", request.appId(), "clipboard.read", request.tps(), "", action,
                OpenLogEvent.jsonDetails("requestId", request.id(), "action", action)));
        return BridgeResponse.ok(request.id(), "{\"audited\":true,\"performed\":false,\"text\":\"\"}");
    }

    private BridgeResponse write(BridgeRequest request, String action) {
        String text = MelsarenAuditJson.firstString(request.argsJson(), "text", "value");
        openLogs.append(OpenLogEvent.create("clipboard.write.requested", request.appId(), "clipboard.write", request.tps(), "", action,
                OpenLogEvent.jsonDetails("requestId", request.id(), "action", action, "textLength", String.valueOf(text.length()))));
        return BridgeResponse.ok(request.id(), "{\"audited\":true,\"performed\":false,\"textLength\":" + text.length() + "}");
    }

    private static boolean isWrite(BridgeRequest request, String action) {
        return "clipboard.write".equals(request.module()) || action.matches("write|writetext|set|copy");
    }
}
