package io.melsaren.runtime.openlogs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Appends open-log events to a JSON Lines file, one event a line; noop() drops them.
 */
public final class OpenLogWriter {
    private final Path file;

    private OpenLogWriter(Path file) {
        this.file = file;
    }

    public static OpenLogWriter to(Path file) {
        return new OpenLogWriter(file.toAbsolutePath().normalize());
    }

    public static OpenLogWriter noop() {
        return new OpenLogWriter(null);
    }

    public void append(OpenLogEvent event) {
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, event.toJsonLine() + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not append open log event to " + file, e);
        }
    }
}
