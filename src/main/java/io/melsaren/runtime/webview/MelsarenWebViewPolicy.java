/*
 * Decides whether a WebView may navigate to a URL by combining host settings, content-security
 * rules and a normalised set of development origins, all chosen by one of two factories.
 * decideNavigation dispatches on the lower-cased scheme to one helper per scheme. Each helper
 * returns either an action telling the caller how to load the URL or a block with a reason code.
 * file: checks reuse the content-security rules' dot-segment resolution, and melsaren: URLs are
 * resolved through the app session.
 */
package io.melsaren.runtime.webview;

import io.melsaren.runtime.app.MelsarenAppSession;
import io.melsaren.runtime.app.MelsarenResolvedUrl;

import java.net.URI;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Platform-independent form of the app-webview security requirements.
 */
public final class MelsarenWebViewPolicy {
    private final MelsarenWebViewHostSettings settings;
    private final MelsarenContentSecurityRules contentSecurityRules;
    /**
     * Kept apart from the set inside contentSecurityRules; developerPreview passes the same
     * collection to both, and both normalise it the same way.
     */
    private final Set<String> allowedDevelopmentOrigins;

    private MelsarenWebViewPolicy(
            MelsarenWebViewHostSettings settings,
            MelsarenContentSecurityRules contentSecurityRules,
            Collection<String> allowedDevelopmentOrigins
    ) {
        this.settings = settings;
        this.contentSecurityRules = contentSecurityRules;
        this.allowedDevelopmentOrigins = normalizeOrigins(allowedDevelopmentOrigins);
    }

    public static MelsarenWebViewPolicy packagedApp() {
        return new MelsarenWebViewPolicy(
                MelsarenWebViewHostSettings.packagedApp(),
                MelsarenContentSecurityRules.packagedApp(),
                Set.of()
        );
    }

    public static MelsarenWebViewPolicy developerPreview(Collection<String> allowedOrigins) {
        return new MelsarenWebViewPolicy(
                MelsarenWebViewHostSettings.packagedApp().withDeveloperMode(true),
                MelsarenContentSecurityRules.developerPreview(allowedOrigins),
                allowedOrigins
        );
    }

    public MelsarenWebViewHostSettings settings() { return settings; }

    public MelsarenContentSecurityRules contentSecurityRules() { return contentSecurityRules; }

    /**
     * Returns an unmodifiable copy, so callers cannot alter the origins used for navigation.
     */
    public Set<String> allowedDevelopmentOrigins() { return Set.copyOf(allowedDevelopmentOrigins); }

    /**
     * Invalid URLs and unknown schemes are blocked. Only melsaren, file, http, https and
     * about:blank can pass.
     */
    public MelsarenNavigationDecision decideNavigation(URI uri, MelsarenAppSession session) {
        if (uri == null || uri.getScheme() == null) {
            return MelsarenNavigationDecision.block("navigation.url_invalid");
        }

        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        return switch (scheme) {
            case "melsaren" -> decideMelsarenNavigation(uri, session);
            case "file" -> decideFileNavigation(uri);
            case "http", "https" -> decideHttpNavigation(uri);
            // The whole URL is lower-cased, so "ABOUT:BLANK" passes while "about:blank#top" is
            // blocked; about:blank is loaded as LOAD_APP.
            case "about" -> isAboutBlank(uri)
                    ? MelsarenNavigationDecision.allow(MelsarenNavigationAction.LOAD_APP, "navigation.about_blank")
                    : MelsarenNavigationDecision.block("navigation.about_blocked");
            default -> MelsarenNavigationDecision.block("navigation.scheme_blocked:" + scheme);
        };
    }

    private MelsarenNavigationDecision decideMelsarenNavigation(URI uri, MelsarenAppSession session) {
        if (session == null) { return MelsarenNavigationDecision.block("navigation.session_required"); }
        try {
            MelsarenResolvedUrl resolved = session.resolve(uri);
            // The switch covers APP, ASSET and BRIDGE with no default, so a new resolved kind
            // fails compilation until it is given an action here.
            return switch (resolved.kind()) {
                case APP -> MelsarenNavigationDecision.allow(
                        MelsarenNavigationAction.LOAD_APP, "navigation.app_asset", resolved);
                case ASSET -> MelsarenNavigationDecision.allow(
                        MelsarenNavigationAction.LOAD_ASSET, "navigation.static_asset", resolved);
                case BRIDGE -> MelsarenNavigationDecision.allow(
                        MelsarenNavigationAction.DISPATCH_BRIDGE, "navigation.bridge_call", resolved);
            };
        } catch (RuntimeException ex) {
            // The reason carries the exception text, e.g.
            // "navigation.melsaren_blocked:IllegalStateException" when the message is blank.
            return MelsarenNavigationDecision.block("navigation.melsaren_blocked:" + safeMessage(ex));
        }
    }

    private MelsarenNavigationDecision decideFileNavigation(URI uri) {
        // android_asset/../ cannot step out: dot segments are resolved first.
        String url = MelsarenContentSecurityRules.resolvedFileUrl(uri);
        // The settings flag is checked first, so with it off every file: URL is blocked, asset or
        // not. Unlike the resource check, no resource kind is involved.
        if (settings.androidAssetFileLoadingAllowed()
                && (url.startsWith("file:///android_asset/") || url.startsWith("file:///android_res/"))) {
            return MelsarenNavigationDecision.allow(
                    MelsarenNavigationAction.LOAD_ANDROID_ASSET, "navigation.android_asset");
        }
        return MelsarenNavigationDecision.block("navigation.file_blocked");
    }

    private MelsarenNavigationDecision decideHttpNavigation(URI uri) {
        String origin = origin(uri);
        // The network gate runs before the origin lookup, so a listed origin is still blocked
        // unless debugging is enabled and network loads are not blocked.
        if (!settings.webContentsDebuggingEnabled() || settings.networkLoadsBlocked()) {
            return MelsarenNavigationDecision.block("navigation.network_blocked");
        }
        if (allowedDevelopmentOrigins.contains(origin)) {
            return MelsarenNavigationDecision.allow(
                    MelsarenNavigationAction.LOAD_DEVELOPMENT_ORIGIN, "navigation.development_origin");
        }
        return MelsarenNavigationDecision.block("navigation.origin_blocked:" + origin);
    }

    private static boolean isAboutBlank(URI uri) {
        return "about:blank".equals(uri.toString().toLowerCase(Locale.ROOT));
    }

    private static Set<String> normalizeOrigins(Collection<String> origins) {
        Set<String> normalized = new TreeSet<>();
        if (origins == null) { return normalized; }
        for (String origin : origins) {
            if (origin == null || origin.isBlank()) { continue; }
            // Each entry is trimmed and reduced to its origin. An unparseable string throws
            // IllegalArgumentException out of the factory.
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

    private static String safeMessage(RuntimeException ex) {
        String message = ex.getMessage();
        if (message == null || message.isBlank()) { return ex.getClass().getSimpleName(); }
        // CR and LF become spaces, so a message cannot split the reason code across log lines.
        return message.replace('\n', ' ').replace('\r', ' ');
    }
}
