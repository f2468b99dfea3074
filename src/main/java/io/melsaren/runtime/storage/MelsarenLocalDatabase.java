/*
 * Stores an app's records as append-only JSON-lines files, one file per table under
 * dataRoot/appId/tables, plus a schema.json file that holds the migration version. Each upsert or
 * delete appends one row line. records() replays a table file from the top, where later lines for
 * an id replace earlier ones and deleted lines remove them, so every read rebuilds the current
 * state. Every append first measures all files under the app root and refuses to write past the
 * quota. Migrations advance in steps chosen by migrationFrom, and exportJson and importJson move
 * all tables plus the schema version as one JSON document.
 */
package io.melsaren.runtime.storage;

import io.melsaren.runtime.tps.MelsarenTps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class MelsarenLocalDatabase {
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes, used by the two-argument at().
     */
    public static final long DEFAULT_QUOTA_BYTES = 5L * 1024L * 1024L;

    private final Path dataRoot;
    private final String appId;
    private final long quotaBytes;

    /**
     * dataRoot is made absolute and normalized once, so the later startsWith containment checks
     * compare like with like. Quotas under 1024 bytes are rejected here.
     */
    private MelsarenLocalDatabase(Path dataRoot, String appId, long quotaBytes) {
        this.dataRoot = dataRoot.toAbsolutePath().normalize();
        this.appId = requireAppId(appId);
        if (quotaBytes < 1024) {
            throw new MelsarenLocalDatabaseException("storage.local.invalid_quota", "Storage quota must be at least 1024 bytes.");
        }
        this.quotaBytes = quotaBytes;
    }

    public static MelsarenLocalDatabase at(Path dataRoot, String appId) {
        return at(dataRoot, appId, DEFAULT_QUOTA_BYTES);
    }

    public static MelsarenLocalDatabase at(Path dataRoot, String appId, long quotaBytes) {
        return new MelsarenLocalDatabase(dataRoot, appId, quotaBytes);
    }

    public String appId() {
        return appId;
    }

    /**
     * appId has passed requireAppId, whose pattern allows no path separators and no segment
     * starting with a dot, so this resolves to exactly one level under dataRoot.
     */
    public Path appRoot() {
        return dataRoot.resolve(appId).normalize();
    }

    public long quotaBytes() {
        return quotaBytes;
    }

    public MelsarenLocalRecord upsert(String table, String id, String recordJson) {
        return upsert(table, id, recordJson, "");
    }

    public MelsarenLocalRecord upsert(String table, String id, String recordJson, String updatedAt) {
        return upsert(table, id, recordJson, updatedAt, "");
    }

    /**
     * Passing empty createdAt and createdTps makes upsertWithMetadata keep the creation stamps of
     * an existing row, or copy the update stamps for a new one.
     */
    public MelsarenLocalRecord upsert(String table, String id, String recordJson, String updatedAt, String updatedTps) {
        return upsertWithMetadata(table, id, recordJson, "", "", updatedAt, updatedTps);
    }

    /**
     * Shared by the public upserts and importJson. It validates the input, works out the
     * timestamps, appends one row line and returns the record as records() would read it back.
     */
    private MelsarenLocalRecord upsertWithMetadata(String table, String id, String recordJson, String createdAt, String createdTps, String updatedAt, String updatedTps) {
        String normalizedTable = requireTable(table);
        String normalizedId = requireRecordId(id);
        String normalizedRecord = MelsarenStorageJson.requireJsonObject(recordJson, "record");
        // A blank updatedAt is replaced by the current time, so every written row carries an
        // update time.
        String normalizedUpdatedAt = updatedAt == null || updatedAt.isBlank() ? now() : updatedAt.trim();
        String normalizedUpdatedTps = MelsarenTps.resolve(updatedTps, normalizedUpdatedAt);
        // Replays the whole table file to find the current row, which costs a full read on each
        // write. An id whose last line is a tombstone counts as new.
        MelsarenLocalRecord existing = records(normalizedTable).get(normalizedId);
        // An explicit createdAt wins. Otherwise an existing row keeps its original createdAt and a
        // new row uses its updatedAt. For example, an id first written at T1 and upserted again at
        // T2 keeps createdAt T1.
        String normalizedCreatedAt = createdAt == null || createdAt.isBlank() ? existing == null ? normalizedUpdatedAt : existing.createdAt() : createdAt.trim();
        String normalizedCreatedTps = createdTps == null || createdTps.isBlank() ? existing == null ? normalizedUpdatedTps : existing.createdTps() : createdTps.trim();
        String line = rowLine(normalizedId, false, normalizedCreatedAt, normalizedCreatedTps, normalizedUpdatedAt, normalizedUpdatedTps, normalizedRecord);
        // append checks the quota before it writes anything, so an upsert refused for quota leaves
        // the table file unchanged.
        append(normalizedTable, line);
        return new MelsarenLocalRecord(normalizedId, normalizedRecord, normalizedCreatedAt, normalizedCreatedTps, normalizedUpdatedAt, normalizedUpdatedTps);
    }

    public MelsarenLocalRecord get(String table, String id) {
        // A missing table or id returns null, because records() gives an empty map for an absent
        // file.
        return records(table).get(requireRecordId(id));
    }

    public List<MelsarenLocalRecord> list(String table) {
        // Rows come out in the order each live id was first put. Updates keep their position in
        // the LinkedHashMap, but an id that was deleted and then written again moves to the end.
        return List.copyOf(records(table).values());
    }

    /**
     * Deleting appends a tombstone line with deleted set to true and an empty record instead of
     * rewriting the file, and records() then drops the id. Deleting an absent id still appends a
     * line and uses quota.
     */
    public void delete(String table, String id) {
        String normalizedId = requireRecordId(id);
        String updatedAt = now();
        append(requireTable(table), rowLine(normalizedId, true, updatedAt, MelsarenTps.resolve("", updatedAt), updatedAt, MelsarenTps.resolve("", updatedAt), "{}"));
    }

    /**
     * Removes the whole table file, tombstones included. It does not go through append, so it
     * needs no quota room.
     */
    public void clear(String table) {
        Path file = tableFile(requireTable(table));
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new MelsarenLocalDatabaseException("storage.local.io_failed", "Could not clear table: " + table, e);
        }
    }

    public void reset() {
        // Deletes the tables and schema.json, so schemaVersion() returns 0 afterwards. The secure
        // database under appRoot()/secure is not this database's and stays.
        deleteTree(tablesRoot(), appId);
        // deleteTree also handles a plain file, because walking a regular file yields only that
        // file.
        deleteTree(schemaFile(), appId);
    }

    public Path schemaFile() {
        Path file = appRoot().resolve("schema.json").normalize();
        // Throws invalid_path if the resolved file would fall outside appRoot().
        if (!file.startsWith(appRoot())) {
            throw new MelsarenLocalDatabaseException("storage.local.invalid_path", "Invalid schema path.");
        }
        return file;
    }

    public int schemaVersion() {
        Path file = schemaFile();
        // A missing file means no version has been recorded and reads as 0. A file without a
        // version field also reads as 0 through the default.
        if (!Files.isRegularFile(file)) {
            return 0;
        }
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            int version = MelsarenStorageJson.integer(json, "version", 0);
            if (version < 0) {
                throw new MelsarenLocalDatabaseException("storage.local.invalid_schema", "Local database schema version cannot be negative.");
            }
            return version;
        } catch (IOException e) {
            throw new MelsarenLocalDatabaseException("storage.local.io_failed", "Could not read local database schema metadata.", e);
        }
    }

    /**
     * Applies migrations one step at a time, from the stored version up to targetVersion, and
     * returns the version reached. Each step's apply runs before its version is written, so if
     * apply throws, schema.json stays at the last completed step and a later call resumes from
     * there.
     */
    public int migrateTo(int targetVersion, List<MelsarenLocalDatabaseMigration> migrations) {
        if (targetVersion < 0) {
            throw new MelsarenLocalDatabaseException("storage.local.invalid_migration", "Target schema version must be zero or greater.");
        }
        int currentVersion = schemaVersion();
        // Equal versions pass this check and skip the loop, so migrating to the current version
        // does nothing and returns that version.
        if (targetVersion < currentVersion) {
            throw new MelsarenLocalDatabaseException("storage.local.migration_downgrade", "Local database schema downgrade is not supported.");
        }
        List<MelsarenLocalDatabaseMigration> safeMigrations = migrations == null ? List.of() : migrations;
        // Trace: stored version 1, target 4, migrations 1→2, 1→3 and 3→4. migrationFrom first
        // picks 1→2 because it reaches the smallest toVersion. The next round then needs a
        // migration starting at 2, or it throws migration_missing.
        while (currentVersion < targetVersion) {
            MelsarenLocalDatabaseMigration migration = migrationFrom(currentVersion, targetVersion, safeMigrations);
            migration.apply(this);
            currentVersion = migration.toVersion();
            writeSchemaVersion(currentVersion, migration.id());
        }
        return currentVersion;
    }

    public List<String> tables() {
        Path root = tablesRoot();
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        // Only regular files ending in .jsonl count. The suffix is cut off and the names are
        // sorted, so notes.jsonl and a.jsonl give [a, notes].
        try (Stream<Path> files = Files.list(root)) {
            return files
                    .filter(Files::isRegularFile)
                    .map(path -> path.getFileName().toString())
                    .filter(name -> name.endsWith(".jsonl"))
                    .map(name -> name.substring(0, name.length() - ".jsonl".length()))
                    .sorted()
                    .toList();
        } catch (IOException e) {
            throw new MelsarenLocalDatabaseException("storage.local.io_failed", "Could not list local tables.", e);
        }
    }

    /**
     * Among migrations that start at currentVersion and do not overshoot targetVersion, picks the
     * one with the smallest toVersion. On a tie the earliest in the list wins, since only a
     * strictly smaller toVersion replaces the current choice.
     */
    private MelsarenLocalDatabaseMigration migrationFrom(int currentVersion, int targetVersion, List<MelsarenLocalDatabaseMigration> migrations) {
        MelsarenLocalDatabaseMigration selected = null;
        for (MelsarenLocalDatabaseMigration migration : migrations) {
            if (migration.fromVersion() == currentVersion && migration.toVersion() <= targetVersion) {
                if (selected == null || migration.toVersion() < selected.toVersion()) {
                    selected = migration;
                }
            }
        }
        if (selected == null) {
            throw new MelsarenLocalDatabaseException("storage.local.migration_missing", "No local database migration found from schema version " + currentVersion + " to " + targetVersion + ".");
        }
        return selected;
    }

    /**
     * Overwrites schema.json whole with the new version, fresh time stamps and the id of the
     * migration that produced the version, or "import" when importJson calls it.
     */
    private void writeSchemaVersion(int version, String migrationId) {
        String updatedAt = now();
        String updatedTps = MelsarenTps.resolve("", updatedAt);
        String json = "{"
                + "\"version\":" + version + ","
                + "\"updatedAt\":\"" + MelsarenStorageJson.escape(updatedAt) + "\","
                + "\"updatedTps\":\"" + MelsarenStorageJson.escape(updatedTps) + "\","
                + "\"lastMigration\":\"" + MelsarenStorageJson.escape(migrationId) + "\""
                + "}";
        Path file = schemaFile();
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, json + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        } catch (IOException e) {
            throw new MelsarenLocalDatabaseException("storage.local.io_failed", "Could not write local database schema metadata.", e);
        }
    }

    public long usageBytes() {
        Path root = appRoot();
        if (!Files.exists(root)) {
            return 0L;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            // Sums every regular file under appRoot(). schema.json and any files under
            // appRoot()/secure therefore count against this quota as well as the table files.
            return walk.filter(Files::isRegularFile).mapToLong(this::fileSize).sum();
        } catch (IOException e) {
            throw new MelsarenLocalDatabaseException("storage.local.io_failed", "Could not measure local storage.", e);
        }
    }

    /**
     * Builds the export by hand: app id, quota, current usage and schema version, then each table
     * in sorted name order with its live rows. Tombstones and overwritten lines are not exported,
     * so the export can be smaller than the files on disk.
     */
    public String exportJson() {
        StringBuilder out = new StringBuilder();
        out.append("{\"appId\":\"").append(MelsarenStorageJson.escape(appId)).append("\",")
                .append("\"quotaBytes\":").append(quotaBytes).append(',')
                .append("\"usageBytes\":").append(usageBytes()).append(',')
                .append("\"schemaVersion\":").append(schemaVersion()).append(',')
                .append("\"tables\":[");
        List<String> tableNames = tables();
        for (int i = 0; i < tableNames.size(); i++) {
            if (i > 0) out.append(',');
            String table = tableNames.get(i);
            out.append("{\"name\":\"").append(MelsarenStorageJson.escape(table)).append("\",\"records\":[");
            List<MelsarenLocalRecord> rows = list(table);
            for (int j = 0; j < rows.size(); j++) {
                if (j > 0) out.append(',');
                // The stored record is inserted unescaped because it passed requireJsonObject when
                // written and requiredObject when read.
                out.append(recordJson(rows.get(j)));
            }
            out.append("]}");
        }
        return out.append("]}").toString();
    }

    /**
     * Reads the shape that exportJson writes. With replace set, the tables and schema.json are
     * reset first. Without it, the imported rows are appended on top and overwrite rows with the
     * same id.
     */
    public void importJson(String exportJson, boolean replace) {
        String normalized = MelsarenStorageJson.requireJsonObject(exportJson, "import data");
        String tablesJson = MelsarenStorageJson.arrayField(normalized, "tables");
        // The tables array is checked before reset(), so a document without it leaves the existing
        // data untouched. A failure later, inside the row loop, keeps the rows written so far, and
        // after replace the old data is already gone.
        if (tablesJson.isBlank()) {
            throw new MelsarenLocalDatabaseException("storage.local.invalid_json", "Import data is missing tables array.");
        }
        if (replace) {
            reset();
        }
        for (String tableObject : MelsarenStorageJson.objectArray(tablesJson)) {
            String table = MelsarenStorageJson.requiredString(tableObject, "name");
            String rowsJson = MelsarenStorageJson.arrayField(tableObject, "records");
            // A table entry without a records array is skipped, so no file is created for it.
            if (rowsJson.isBlank()) {
                continue;
            }
            for (String rowObject : MelsarenStorageJson.objectArray(rowsJson)) {
                String id = MelsarenStorageJson.requiredString(rowObject, "id");
                String updatedAt = MelsarenStorageJson.string(rowObject, "updatedAt");
                String updatedTps = MelsarenStorageJson.string(rowObject, "updatedTps");
                String createdAt = MelsarenStorageJson.string(rowObject, "createdAt");
                String createdTps = MelsarenStorageJson.string(rowObject, "createdTps");
                String record = MelsarenStorageJson.requiredObject(rowObject, "record");
                // Imported createdAt and createdTps are passed through, so the original creation
                // stamps survive, and blank ones fall back as in a normal upsert. Each row still
                // passes the quota check.
                upsertWithMetadata(table, id, record, createdAt, createdTps, updatedAt, updatedTps);
            }
        }
        // Only a positive schemaVersion is written. If it is 0 or missing, schema.json is left as
        // it is, which after replace means absent and read as version 0.
        int schemaVersion = MelsarenStorageJson.integer(normalized, "schemaVersion", 0);
        if (schemaVersion > 0) {
            writeSchemaVersion(schemaVersion, "import");
        }
    }

    /**
     * Static, so app data can be removed without an instance. appId is validated first, and the
     * resolved root must stay inside the normalized dataRoot.
     */
    public static void deleteAppData(Path dataRoot, String appId) {
        Path root = dataRoot.toAbsolutePath().normalize().resolve(requireAppId(appId)).normalize();
        if (!root.startsWith(dataRoot.toAbsolutePath().normalize())) {
            throw new MelsarenLocalDatabaseException("storage.local.invalid_app", "Invalid app data root.");
        }
        deleteTree(root, appId);
    }

    private static void deleteTree(Path root, String appId) {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse-sorted paths put children before their parents (a/b/c, then a/b, then a), so
            // each directory is already empty when it is deleted.
            for (Path path : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.deleteIfExists(path);
            }
        } catch (IOException e) {
            throw new MelsarenLocalDatabaseException("storage.local.io_failed", "Could not delete app data: " + appId, e);
        }
    }

    /**
     * Replays the table line by line and skips blank lines. id, updatedAt and record go through
     * the required readers, while the creation and TPS fields may be blank.
     */
    private Map<String, MelsarenLocalRecord> records(String table) {
        Path file = tableFile(requireTable(table));
        if (!Files.isRegularFile(file)) {
            // The empty map means get() returns null and list() returns an empty list for a table
            // that has never been written.
            return Map.of();
        }
        Map<String, MelsarenLocalRecord> rows = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String normalized = line.trim();
                if (normalized.isBlank()) {
                    continue;
                }
                String id = MelsarenStorageJson.requiredString(normalized, "id");
                if (MelsarenStorageJson.bool(normalized, "deleted", false)) {
                    rows.remove(id);
                    continue;
                }
                String updatedAt = MelsarenStorageJson.requiredString(normalized, "updatedAt");
                String updatedTps = MelsarenStorageJson.string(normalized, "updatedTps");
                String createdAt = MelsarenStorageJson.string(normalized, "createdAt");
                String createdTps = MelsarenStorageJson.string(normalized, "createdTps");
                String record = MelsarenStorageJson.requiredObject(normalized, "record");
                // Lines may lack creation or TPS stamps. A blank createdAt falls back to
                // updatedAt, and blank TPS values are derived from the matching time through
                // MelsarenTps.resolve.
                rows.put(id, new MelsarenLocalRecord(
                        id,
                        record,
                        createdAt.isBlank() ? updatedAt : createdAt,
                        createdTps.isBlank() ? MelsarenTps.resolve("", createdAt.isBlank() ? updatedAt : createdAt) : createdTps,
                        updatedAt,
                        updatedTps.isBlank() ? MelsarenTps.resolve("", updatedAt) : updatedTps));
            }
            return rows;
        } catch (IOException e) {
            throw new MelsarenLocalDatabaseException("storage.local.io_failed", "Could not read table: " + table, e);
        }
    }

    /**
     * The check counts the bytes about to be added, newline included. With a 5,242,880-byte quota
     * and 5,242,800 bytes used, a 100-byte line is refused because 5,242,900 exceeds the quota,
     * while landing exactly on the quota is allowed. Each write walks the whole app tree.
     */
    private void append(String table, String line) {
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        long usage = usageBytes();
        if (usage + bytes.length > quotaBytes) {
            throw new MelsarenLocalDatabaseException("storage.local.quota_exceeded", "Local storage quota exceeded for " + appId + ".");
        }
        Path file = tableFile(table);
        try {
            Files.createDirectories(file.getParent());
            // CREATE with APPEND adds to the end of the file or starts a new one, and existing
            // lines are never rewritten. Files only shrink through clear, reset or deleteAppData.
            Files.writeString(file, line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new MelsarenLocalDatabaseException("storage.local.io_failed", "Could not write table: " + table, e);
        }
    }

    private Path tablesRoot() {
        Path root = appRoot().resolve("tables").normalize();
        if (!root.startsWith(appRoot())) {
            throw new MelsarenLocalDatabaseException("storage.local.invalid_path", "Invalid tables root.");
        }
        return root;
    }

    private Path tableFile(String table) {
        Path root = tablesRoot();
        // requireTable already limits names to letters, digits, '_' and '-', so this containment
        // check is a second guard that keeps the file inside tables/.
        Path file = root.resolve(table + ".jsonl").normalize();
        if (!file.startsWith(root)) {
            throw new MelsarenLocalDatabaseException("storage.local.invalid_table", "Invalid table path: " + table);
        }
        return file;
    }

    private long fileSize(Path path) {
        try {
            return Files.size(path);
        } catch (IOException e) {
            throw new MelsarenLocalDatabaseException("storage.local.io_failed", "Could not read file size: " + path, e);
        }
    }

    /**
     * The record is embedded raw as already-validated JSON. records() reads the fields back by
     * name, so their order here does not matter to it.
     */
    private static String rowLine(String id, boolean deleted, String createdAt, String createdTps, String updatedAt, String updatedTps, String recordJson) {
        return "{"
                + "\"id\":\"" + MelsarenStorageJson.escape(id) + "\","
                + "\"deleted\":" + deleted + ","
                + "\"createdAt\":\"" + MelsarenStorageJson.escape(createdAt) + "\","
                + "\"createdTps\":\"" + MelsarenStorageJson.escape(createdTps) + "\","
                + "\"updatedAt\":\"" + MelsarenStorageJson.escape(updatedAt) + "\","
                + "\"updatedTps\":\"" + MelsarenStorageJson.escape(updatedTps) + "\","
                + "\"record\":" + recordJson
                + "}";
    }

    /**
     * The same fields as rowLine without the deleted flag, since only live rows reach the export.
     */
    private static String recordJson(MelsarenLocalRecord row) {
        return "{"
                + "\"id\":\"" + MelsarenStorageJson.escape(row.id()) + "\","
                + "\"createdAt\":\"" + MelsarenStorageJson.escape(row.createdAt()) + "\","
                + "\"createdTps\":\"" + MelsarenStorageJson.escape(row.createdTps()) + "\","
                + "\"updatedAt\":\"" + MelsarenStorageJson.escape(row.updatedAt()) + "\","
                + "\"updatedTps\":\"" + MelsarenStorageJson.escape(row.updatedTps()) + "\","
                + "\"record\":" + row.recordJson()
                + "}";
    }

    private static String requireAppId(String value) {
        String normalized = value == null ? "" : value.trim();
        // Needs at least two dot-separated segments, each starting with a letter. For example,
        // "demo.notes" passes, while "notes" and "1x.y" fail.
        if (!normalized.matches("[A-Za-z][A-Za-z0-9_-]*(\\.[A-Za-z][A-Za-z0-9_-]*)+")) {
            throw new MelsarenLocalDatabaseException("storage.local.invalid_app", "Invalid Melsaren app id: " + value);
        }
        return normalized;
    }

    private static String requireTable(String value) {
        String normalized = value == null ? "" : value.trim();
        // A letter followed by up to 63 more characters, so 64 at most. Dots are excluded, so a
        // name cannot change the .jsonl suffix or climb out of the directory.
        if (!normalized.matches("[A-Za-z][A-Za-z0-9_-]{0,63}")) {
            throw new MelsarenLocalDatabaseException("storage.local.invalid_table", "Invalid local table name: " + value);
        }
        return normalized;
    }

    private static String requireRecordId(String value) {
        String normalized = value == null ? "" : value.trim();
        // 1 to 128 characters from letters, digits and '_', '.', ':' and '-'. Ids are stored only
        // inside JSON lines and are never used in paths.
        if (!normalized.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new MelsarenLocalDatabaseException("storage.local.invalid_record", "Invalid local record id: " + value);
        }
        return normalized;
    }

    private static String now() {
        // Current local time with its offset in ISO-8601 form. MelsarenTps.resolve derives the TPS
        // values from these strings when none are given.
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now());
    }
}
