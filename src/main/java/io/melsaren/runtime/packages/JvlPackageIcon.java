package io.melsaren.runtime.packages;

/**
 * A VISIG icon declared under meta/.
 */
public record JvlPackageIcon(String path, String token, String mode, String version) {
}
