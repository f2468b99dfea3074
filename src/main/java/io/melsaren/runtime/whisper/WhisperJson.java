/*
 * Adapters over the shared storage JSON helpers for reading ledger lines. Every read runs through
 * read(), so a storage-layer parse failure surfaces as a WhisperException that keeps the original
 * message and cause. Escaping passes straight through unwrapped.
 */
package io.melsaren.runtime.whisper;

import io.melsaren.runtime.storage.MelsarenLocalDatabaseException;
import io.melsaren.runtime.storage.MelsarenStorageJson;

import java.util.function.Supplier;

/**
 * Whisper ledger reads, handed on to MelsarenStorageJson; failures become WhisperException.
 */
final class WhisperJson {
    private WhisperJson() {
    }

    static String escape(String text) {
        return MelsarenStorageJson.escape(text);
    }

    static String string(String json, String key) {
        return read(() -> MelsarenStorageJson.string(json, key));
    }

    static boolean bool(String json, String key) {
        // Passes false to the storage helper as the fallback value for this key.
        return read(() -> MelsarenStorageJson.bool(json, key, false));
    }

    static String objectField(String json, String key) {
        return read(() -> MelsarenStorageJson.objectField(json, key));
    }

    /**
     * Only MelsarenLocalDatabaseException is converted; any other runtime exception from the
     * reader propagates unchanged.
     */
    private static <T> T read(Supplier<T> reader) {
        try {
            return reader.get();
        } catch (MelsarenLocalDatabaseException e) {
            throw new WhisperException("Invalid Whisper JSON: " + e.getMessage(), e);
        }
    }
}
