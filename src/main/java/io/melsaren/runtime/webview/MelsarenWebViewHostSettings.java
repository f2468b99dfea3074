package io.melsaren.runtime.webview;

/**
 * The WebView settings a host applies for a policy.
 */
public record MelsarenWebViewHostSettings(
        boolean androidAssetFileLoadingAllowed,
        boolean webContentsDebuggingEnabled,
        boolean networkLoadsBlocked) {

    /**
     * Debugging off, network loads blocked, Android asset files allowed.
     */
    public static MelsarenWebViewHostSettings packagedApp() {
        return new MelsarenWebViewHostSettings(true, false, true);
    }

    /**
     * Developer mode turns web-contents debugging on and lets network loads through.
     */
    public MelsarenWebViewHostSettings withDeveloperMode(boolean developerMode) {
        return new MelsarenWebViewHostSettings(androidAssetFileLoadingAllowed, developerMode, !developerMode);
    }
}
