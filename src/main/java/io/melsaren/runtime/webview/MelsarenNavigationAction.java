package io.melsaren.runtime.webview;

/**
 * What the host does with a navigation; every action but BLOCK lets it go on.
 */
public enum MelsarenNavigationAction {
    BLOCK,
    DISPATCH_BRIDGE,
    LOAD_APP,
    LOAD_ASSET,
    LOAD_ANDROID_ASSET,
    LOAD_DEVELOPMENT_ORIGIN
}
