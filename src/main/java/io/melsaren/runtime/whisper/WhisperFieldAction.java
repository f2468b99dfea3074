/*
 * Lists what a field rule does to a matching delivery, each with a lowercase code, and parses
 * codes back to constants.
 */
package io.melsaren.runtime.whisper;

import java.util.Locale;

/**
 * Deterministic field-level delivery behavior.
 */
public enum WhisperFieldAction {
    ALLOW("allow"),
    SILENT("silent"),
    BLOCK("block"),
    REQUIRE_TICKAUTH("require_tickauth");

    private final String code;

    WhisperFieldAction(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    public static WhisperFieldAction from(String value) {
        // Input is trimmed, lowercased and has hyphens turned into underscores, so
        // "Require-TickAuth" resolves to REQUIRE_TICKAUTH; null or unknown text throws.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        for (WhisperFieldAction action : values()) {
            if (action.code.equals(normalized)) {
                return action;
            }
        }
        throw new WhisperException("Unknown Whisper field action: " + value);
    }
}
