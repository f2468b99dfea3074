/*
 * Names the six outcomes a locally handled Whisper delivery can end in, each tied to a lowercase
 * code, and maps stored or typed codes back to constants.
 */
package io.melsaren.runtime.whisper;

import java.util.Locale;

/**
 * Local Whisper delivery outcome.
 */
public enum WhisperDeliveryStatus {
    QUEUED("queued"),
    DELIVERED("delivered"),
    SILENT("silent"),
    BLOCKED("blocked"),
    SEALED("sealed"),
    KEPT("kept");

    private final String code;

    WhisperDeliveryStatus(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    public static WhisperDeliveryStatus from(String value) {
        // Null becomes an empty string that matches no code, so it ends in the exception; input is
        // trimmed and lowercased first, so " Delivered " resolves to DELIVERED.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        for (WhisperDeliveryStatus status : values()) {
            if (status.code.equals(normalized)) {
                return status;
            }
        }
        throw new WhisperException("Unknown Whisper delivery status: " + value);
    }
}
