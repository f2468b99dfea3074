/*
 * Unchecked error for Whisper ledger failures, optionally wrapping the storage or I/O exception
 * behind it.
 */
package io.melsaren.runtime.whisper;

public final class WhisperException extends RuntimeException {
    public WhisperException(String message) {
        super(message);
    }

    public WhisperException(String message, Throwable cause) {
        super(message, cause);
    }
}
