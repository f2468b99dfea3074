package io.melsaren.runtime.webview;

import io.melsaren.runtime.app.MelsarenAppSession;
import io.melsaren.runtime.app.MelsarenResolvedUrl;

import java.net.URI;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public final class MelsarenContentSecurityRules {
    private final boolean inlineScriptsAllowed;
    private final boolean inlineStylesAllowed;
    private final Set<String> allowedDevelopmentOrigins;

    private MelsarenContentSecurityRules(
            boolean inlineScriptsAllowed,
            boolean inlineStylesAllowed,
            Collection<String> allowedDevelopmentOrigins
    ) {
        this.inlineScriptsAllowed = inlineScriptsAllowed;
        this.inlineStylesAllowed = inlineStylesAllowed;
        this.allowedDevelopmentOrigins = normalizeOrigins(allowedDevelopmentOrigins);
    }

    public static MelsarenContentSecurityRules packagedApp() {
        return new MelsarenContentSecurityRules(false, true, Set.of());
    }

    public static MelsarenContentSecurityRules developerPreview(Collection<String> allowedOrigins) {
        return new MelsarenContentSecurityRules(true, true, allowedOrigins);
    }

    public boolean inlineScriptsAllowed() { return inlineScriptsAllowed; }

    public boolean inlineStylesAllowed() { return inlineStylesAllowed; }

    /**
     * Returns an unmodifiable copy, so callers cannot change the set that decide reads.
     */
    public Set<String> allowedDevelopmentOrigins() { return Set.copyOf(allowedDevelopmentOrigins); }

    public String metaPolicy() {
        // With no development origins nothing is appended, so every source list stays limited to
        // 'self', melsaren: and file:, plus data: for images and fonts, and connect-src to melsaren:.
        String development = allowedDevelopmentOrigins.isEmpty() ? "" : " " + origins();
        String script = inlineScriptsAllowed
                ? "script-src 'self' 'unsafe-inline' melsaren: file:" + development
                : "script-src 'self' melsaren: file:" + development;
        String style = inlineStylesAllowed
                ? "style-src 'self' 'unsafe-inline' melsaren: file:" + development
                : "style-src 'self' melsaren: file:" + development;
        // connect-src lets bridge calls through on melsaren:, plus any development origins.
        String connect = "connect-src melsaren:" + development;
        return String.join("; ",
                "default-src 'none'",
                "base-uri 'none'",
                "object-src 'none'",
                "frame-ancestors 'none'",
                "form-action 'none'",
                script,
                style,
                "img-src 'self' melsaren: file: data:" + development,
                "font-src 'self' melsaren: file: data:" + development,
                "media-src 'self' melsaren: file:" + development,
                connect
        );
    }

    public MelsarenCspDecision decide(MelsarenCspResourceKind kind, URI uri, MelsarenAppSession session) {
        // A missing kind is refused before the URL is looked at, so no helper below ever sees a
        // null kind.
        if (kind == null) { return MelsarenCspDecision.block("csp.kind_required"); }
        if (uri == null || uri.getScheme() == null) { return MelsarenCspDecision.block("csp.url_invalid"); }
        // Only the scheme is lower-cased. The about case below compares the whole string as given,
        // so "ABOUT:blank" reaches that case and is blocked.
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        return switch (scheme) {
            case "melsaren" -> decideMelsaren(kind, uri, session);
            case "file" -> decideFile(kind, uri);
            case "data" -> decideData(kind);
            case "http", "https" -> decideHttp(kind, uri);
            case "about" -> kind == MelsarenCspResourceKind.DOCUMENT && "about:blank".equals(uri.toString())
                    ? MelsarenCspDecision.allow("csp.about_blank")
                    : MelsarenCspDecision.block("csp.about_blocked");
            default -> MelsarenCspDecision.block("csp.scheme_blocked:" + scheme);
        };
    }

    private MelsarenCspDecision decideMelsaren(MelsarenCspResourceKind kind, URI uri, MelsarenAppSession session) {
        // melsaren: URLs can only be judged through the session's resolver, so they are refused
        // without one.
        if (session == null) { return MelsarenCspDecision.block("csp.session_required"); }
        try {
            MelsarenResolvedUrl resolved = session.resolve(uri);
            // Bridge URLs pass only as CONNECT requests; every other resolved kind is allowed for
            // any resource kind.
            if (resolved.kind() == MelsarenResolvedUrl.Kind.BRIDGE) {
                return kind == MelsarenCspResourceKind.CONNECT
                        ? MelsarenCspDecision.allow("csp.bridge_connect")
                        : MelsarenCspDecision.block("csp.bridge_resource_blocked");
            }
            return MelsarenCspDecision.allow("csp.packaged_resource");
        } catch (RuntimeException ex) {
            // Any RuntimeException from resolve becomes a block instead of escaping to the caller.
            return MelsarenCspDecision.block("csp.melsaren_blocked");
        }
    }

    private MelsarenCspDecision decideFile(MelsarenCspResourceKind kind, URI uri) {
        String url = resolvedFileUrl(uri);
        // This is a prefix match once dot segments are resolved, so the URL must use lower-case
        // file: with an empty authority and stay under these paths.
        boolean androidAsset = url.startsWith("file:///android_asset/") || url.startsWith("file:///android_res/");
        // Asset URLs are still refused for CONNECT requests.
        if (androidAsset && kind != MelsarenCspResourceKind.CONNECT) { return MelsarenCspDecision.allow("csp.android_asset"); }
        return MelsarenCspDecision.block("csp.file_blocked");
    }

    /**
     * The URL with its dot segments, "%2e" ones too, resolved as the WebView resolves them.
     */
    static String resolvedFileUrl(URI uri) {
        return URI.create(uri.toString().replaceAll("(?i)%2e", ".")).normalize().toString();
    }

    private MelsarenCspDecision decideData(MelsarenCspResourceKind kind) {
        return switch (kind) {
            // data: passes only for images and fonts, matching the data: entries in img-src and
            // font-src.
            case IMAGE, FONT -> MelsarenCspDecision.allow("csp.data_resource");
            default -> MelsarenCspDecision.block("csp.data_blocked");
        };
    }

    private MelsarenCspDecision decideHttp(MelsarenCspResourceKind kind, URI uri) {
        String origin = origin(uri);
        // No host settings are consulted here. A listed origin passes for every kind, and DOCUMENT
        // only gets its own reason code.
        if (allowedDevelopmentOrigins.contains(origin) && kind != MelsarenCspResourceKind.DOCUMENT) {
            return MelsarenCspDecision.allow("csp.development_origin");
        }
        if (allowedDevelopmentOrigins.contains(origin) && kind == MelsarenCspResourceKind.DOCUMENT) {
            return MelsarenCspDecision.allow("csp.development_document");
        }
        return MelsarenCspDecision.block("csp.origin_blocked:" + origin);
    }

    private String origins() { return String.join(" ", allowedDevelopmentOrigins); }

    private static Set<String> normalizeOrigins(Collection<String> origins) {
        Set<String> normalized = new TreeSet<>();
        if (origins == null) { return normalized; }
        for (String origin : origins) {
            if (origin == null || origin.isBlank()) { continue; }
            // Each entry is trimmed and reduced to its origin. A string that URI.create cannot
            // parse throws IllegalArgumentException out of the factory.
            normalized.add(origin(URI.create(origin.trim())));
        }
        return normalized;
    }

    private static String origin(URI uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        int port = uri.getPort();
        return scheme + "://" + host + (port >= 0 ? ":" + port : "");
    }
}
