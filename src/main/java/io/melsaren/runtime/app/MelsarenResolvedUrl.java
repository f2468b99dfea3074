package io.melsaren.runtime.app;

import java.nio.file.Path;

/**
 * A melsaren: URL resolved for one app: a packaged file (APP under app/, ASSET under meta/) or a
 * bridge call. file is null for BRIDGE; module, action, requestId and argsJson are "" otherwise.
 */
public record MelsarenResolvedUrl(
        Kind kind,
        Path file,
        String module,
        String action,
        String requestId,
        String argsJson) {

    public enum Kind {
        APP,
        ASSET,
        BRIDGE
    }
}
