package io.melsaren.runtime.storage;

/**
 * One schema step for MelsarenLocalDatabase.migrateTo. The caller of migrateTo hands the steps in.
 */
public interface MelsarenLocalDatabaseMigration {
    String id();

    int fromVersion();

    int toVersion();

    void apply(MelsarenLocalDatabase database);
}
