package io.melsaren.runtime.storage;

/**
 * One live row of a local table; recordJson is the stored JSON object.
 */
public record MelsarenLocalRecord(
        String id,
        String recordJson,
        String createdAt,
        String createdTps,
        String updatedAt,
        String updatedTps) {
}
