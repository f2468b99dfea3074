package io.melsaren.runtime.webview;

/**
 * The resource kinds that the CSP directives name.
 */
public enum MelsarenCspResourceKind {
    DOCUMENT,
    SCRIPT,
    STYLE,
    IMAGE,
    FONT,
    MEDIA,
    CONNECT
}
