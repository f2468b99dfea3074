package io.melsaren.runtime.webview;

import io.melsaren.runtime.app.MelsarenAppSession;

import java.net.URI;

/**
 * One app's WebView container and the policy it runs under.
 */
public record MelsarenWebViewContainer(String containerId, String appId, MelsarenWebViewPolicy policy) {
    public MelsarenNavigationDecision decideNavigation(URI uri, MelsarenAppSession session) {
        return policy.decideNavigation(uri, session);
    }
}
