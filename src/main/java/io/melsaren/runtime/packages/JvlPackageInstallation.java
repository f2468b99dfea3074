package io.melsaren.runtime.packages;

import java.nio.file.Path;
import java.util.List;

/**
 * The outcome of an install: where it went, the store files it wrote to and its warnings.
 */
public record JvlPackageInstallation(
        JvlPackageInfo packageInfo,
        Path installRoot,
        Path registry,
        Path openLogs,
        List<String> warnings) {
}
