package io.melsaren.runtime.webview;

import io.melsaren.runtime.app.MelsarenResolvedUrl;

/**
 * Result of a navigation check. resolvedUrl is set only for resolved melsaren: URLs and is null for
 * blocks and for the other allows.
 */
public record MelsarenNavigationDecision(
        MelsarenNavigationAction action,
        String reason,
        MelsarenResolvedUrl resolvedUrl
) {
    public static MelsarenNavigationDecision allow(MelsarenNavigationAction action, String reason) {
        return new MelsarenNavigationDecision(action, reason, null);
    }

    public static MelsarenNavigationDecision allow(
            MelsarenNavigationAction action,
            String reason,
            MelsarenResolvedUrl resolvedUrl
    ) {
        return new MelsarenNavigationDecision(action, reason, resolvedUrl);
    }

    public static MelsarenNavigationDecision block(String reason) {
        return new MelsarenNavigationDecision(MelsarenNavigationAction.BLOCK, reason, null);
    }

    /**
     * Every action except BLOCK counts as allowed, DISPATCH_BRIDGE included.
     */
    public boolean allowed() {
        return action != MelsarenNavigationAction.BLOCK;
    }
}
