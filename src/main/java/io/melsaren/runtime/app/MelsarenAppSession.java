package io.melsaren.runtime.app;

import io.melsaren.runtime.packages.JvlInstalledApp;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * One running app. It resolves melsaren://<appId>/<path> to that app's own packaged files and
 * melsaren://bridge/<module>/<action>?id=..&args=.. to bridge calls; anything else throws
 * IllegalArgumentException.
 */
public record MelsarenAppSession(JvlInstalledApp app) {
    public MelsarenResolvedUrl resolve(URI uri) {
        if (uri == null || uri.getScheme() == null || !"melsaren".equals(uri.getScheme().toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("Not a melsaren: URL: " + uri);
        }
        String authority = uri.getAuthority() == null ? "" : uri.getAuthority();
        if ("bridge".equals(authority)) {
            return resolveBridge(uri);
        }
        if (!app.appId().equals(authority)) {
            throw new IllegalArgumentException("URL belongs to another app: " + authority);
        }
        Path root = app.installRoot().toAbsolutePath().normalize();
        Path file = root.resolve(uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("URL leaves the app's install root: " + uri);
        }
        String relative = root.relativize(file).toString().replace('\\', '/');
        MelsarenResolvedUrl.Kind kind = relative.startsWith("app/") ? MelsarenResolvedUrl.Kind.APP
                : relative.startsWith("meta/") ? MelsarenResolvedUrl.Kind.ASSET : null;
        if (kind == null) {
            throw new IllegalArgumentException("Only app/ and meta/ files are served: " + uri);
        }
        if (!Files.isRegularFile(file)) {
            throw new IllegalArgumentException("Packaged file not found: " + relative);
        }
        return new MelsarenResolvedUrl(kind, file, "", "", "", "");
    }

    private static MelsarenResolvedUrl resolveBridge(URI uri) {
        String[] parts = (uri.getPath() == null ? "" : uri.getPath()).replaceFirst("^/+", "").split("/");
        if (parts.length != 2 || parts[0].isBlank() || parts[1].isBlank()) {
            throw new IllegalArgumentException("Bridge URL must be melsaren://bridge/<module>/<action>: " + uri);
        }
        return new MelsarenResolvedUrl(MelsarenResolvedUrl.Kind.BRIDGE, null, parts[0], parts[1],
                queryParameter(uri, "id"), queryParameter(uri, "args"));
    }

    private static String queryParameter(URI uri, String name) {
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && name.equals(pair.substring(0, equals))) {
                return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }
}
