/*
 * Carries an allow-or-block verdict plus a reason code; the two factories fix the boolean, so
 * callers pass only the reason.
 */
package io.melsaren.runtime.webview;

/**
 * A resource decision and its reason code.
 */
public record MelsarenCspDecision(boolean allowed, String reason) {
    public static MelsarenCspDecision allow(String reason) {
        return new MelsarenCspDecision(true, reason);
    }

    public static MelsarenCspDecision block(String reason) {
        return new MelsarenCspDecision(false, reason);
    }
}
