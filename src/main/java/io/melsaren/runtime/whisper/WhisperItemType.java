/*
 * Names the kinds of Whisper ledger item, each with the lower-case code that is written into a
 * ledger line's type field and parsed back from it.
 */
package io.melsaren.runtime.whisper;

import java.util.Locale;

public enum WhisperItemType {
    WHISPER("whisper"),
    THREAD("thread"),
    DROP("drop"),
    VAULT_ITEM("vault_item");

    private final String code;

    WhisperItemType(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    /**
     * Hyphens become underscores, so "vault-item" parses. Null, blank or unknown codes throw.
     */
    public static WhisperItemType from(String value) {
        // Null becomes the empty string, which equals no code and so reaches the throw; for
        // example " Vault-Item " normalizes to vault_item.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        for (WhisperItemType type : values()) {
            if (type.code.equals(normalized)) {
                return type;
            }
        }
        throw new WhisperException("Unknown Whisper item type: " + value);
    }
}
