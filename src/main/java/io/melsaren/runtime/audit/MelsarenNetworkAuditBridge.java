/*
 * Checks an outbound network request and logs it instead of sending it. handle takes the URL from
 * the url or uri argument and requires an http or https URL with a host. It then normalizes the
 * method, appends one network.call.made event and echoes the escaped method and URL back with
 * performed set to false. Each failed check returns its own error code and logs nothing.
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

public final class MelsarenNetworkAuditBridge implements BridgeHandler {
    private final OpenLogWriter openLogs;

    public MelsarenNetworkAuditBridge(OpenLogWriter openLogs) {
        this.openLogs = openLogs == null ? OpenLogWriter.noop() : openLogs;
    }

    @Override
    public BridgeResponse handle(BridgeRequest request) {
        String url = MelsarenAuditJson.firstString(request.argsJson(), "url", "uri");
        if (url.isBlank()) {
            return BridgeResponse.error(request.id(), "network.url_required", "Network bridge requires a URL.");
        }
        if (!isSupportedUrl(url)) {
            return BridgeResponse.error(request.id(), "network.url_invalid", "Network bridge URL must be http or https.");
        }
        String method = MelsarenAuditJson.string(request.argsJson(), "method").toUpperCase(Locale.ROOT);
        if (method.isBlank()) {
            // A missing or blank method defaults to GET.
            method = "GET";
        }
        // After uppercasing, only 1 to 16 letters pass, so "post" becomes POST while "GET /x" or
        // "M-SEARCH" is rejected.
        if (!method.matches("[A-Z]{1,16}")) {
            return BridgeResponse.error(request.id(), "network.method_invalid", "Network bridge method is invalid.");
        }
        openLogs.append(OpenLogEvent.create("network.call.made", request.appId(), "network", request.tps(), "", "audited",
                OpenLogEvent.jsonDetails("requestId", request.id(), "url", url, "method", method)));
        return BridgeResponse.ok(request.id(), "{\"audited\":true,\"performed\":false,\"method\":\""
                + MelsarenAuditJson.escape(method) + "\",\"url\":\""
                + MelsarenAuditJson.escape(url) + "\"}");
    }

    private static boolean isSupportedUrl(String value) {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            return ("http".equals(scheme) || "https".equals(scheme)) && uri.getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
