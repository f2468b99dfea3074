package io.melsaren.runtime.packages;

/**
 * A package that cannot be read, validated, installed or changed in the store.
 */
public final class JvlPackageException extends RuntimeException {
    public JvlPackageException(String message) {
        super(message);
    }

    public JvlPackageException(String message, Throwable cause) {
        super(message, cause);
    }
}
