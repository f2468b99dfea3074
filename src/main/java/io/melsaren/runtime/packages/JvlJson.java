package io.melsaren.runtime.packages;

import io.melsaren.runtime.storage.MelsarenLocalDatabaseException;
import io.melsaren.runtime.storage.MelsarenStorageJson;

import java.util.List;
import java.util.function.Supplier;

/**
 * Package metadata reads, handed on to MelsarenStorageJson; failures become JvlPackageException.
 */
final class JvlJson {
    private JvlJson() {
    }

    static String requiredString(String json, String key, String label) {
        String value = string(json, key);
        if (value.isBlank()) {
            throw new JvlPackageException(label + " is missing required field: " + key);
        }
        return value;
    }

    static String string(String json, String key) {
        return read(() -> MelsarenStorageJson.string(json, key));
    }

    static List<String> stringArray(String json, String key) {
        return read(() -> MelsarenStorageJson.stringArray(json, key));
    }

    static String escape(String text) {
        return MelsarenStorageJson.escape(text);
    }

    private static <T> T read(Supplier<T> reader) {
        try {
            return reader.get();
        } catch (MelsarenLocalDatabaseException e) {
            throw new JvlPackageException("Invalid package JSON: " + e.getMessage(), e);
        }
    }
}
