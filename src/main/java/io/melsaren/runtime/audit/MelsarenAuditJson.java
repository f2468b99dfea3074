package io.melsaren.runtime.audit;

import io.melsaren.runtime.storage.MelsarenLocalDatabaseException;
import io.melsaren.runtime.storage.MelsarenStorageJson;

/**
 * Bridge argument reads for the audit bridges, handed on to MelsarenStorageJson; malformed
 * arguments throw IllegalArgumentException.
 */
final class MelsarenAuditJson {
    private MelsarenAuditJson() {
    }

    static String string(String json, String key) {
        try {
            return MelsarenStorageJson.string(json, key);
        } catch (MelsarenLocalDatabaseException e) {
            throw new IllegalArgumentException("Invalid bridge arguments: " + e.getMessage(), e);
        }
    }

    /**
     * The second key is read only when the first is blank or absent.
     */
    static String firstString(String json, String firstKey, String secondKey) {
        String value = string(json, firstKey);
        return value.isBlank() ? string(json, secondKey) : value;
    }

    static String escape(String text) {
        return MelsarenStorageJson.escape(text);
    }
}
