/*
 * Enumerates the sync conflict policies with their lowercase codes and parses codes back to
 * constants.
 */
package io.melsaren.runtime.whisper;

import java.util.Locale;

public enum WhisperSyncConflictPolicy {
    LOCAL_WINS("local_wins"),
    REMOTE_WINS("remote_wins"),
    MANUAL("manual");

    private final String code;

    WhisperSyncConflictPolicy(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    public static WhisperSyncConflictPolicy from(String value) {
        // Null or blank input defaults to LOCAL_WINS; hyphens become underscores, so "Remote-Wins"
        // resolves to REMOTE_WINS, and unknown text throws.
        String normalized = value == null || value.isBlank() ? "local_wins" : value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        for (WhisperSyncConflictPolicy policy : values()) {
            if (policy.code.equals(normalized)) {
                return policy;
            }
        }
        throw new WhisperException("Unknown Whisper sync conflict policy: " + value);
    }
}
