package io.melsaren.runtime.storage;

/**
 * Storage failure with a stable code, which the bridges return as the error code of their reply.
 */
public final class MelsarenLocalDatabaseException extends RuntimeException {
    private final String code;

    public MelsarenLocalDatabaseException(String code, String message) {
        super(message);
        this.code = code;
    }

    public MelsarenLocalDatabaseException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
