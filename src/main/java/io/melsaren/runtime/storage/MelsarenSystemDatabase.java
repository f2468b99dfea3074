/*
 * Mirrors the runtime's on-disk install store into a system-owned local database with tables for
 * apps, packages, permissions and open logs. syncFromStore rebuilds rows from installed app
 * folders under apps and from the registry, permission and open-log JSONL files, all in that fixed
 * order. Every write is an upsert keyed by validated ids built from app id and version, so
 * rerunning a sync overwrites rows instead of adding duplicates, and later steps overwrite earlier
 * rows with the same key. Row JSON is built by string concatenation, with file contents checked and
 * normalized by readObject and compactObject before they are embedded.
 */
package io.melsaren.runtime.storage;

import io.melsaren.runtime.packages.JvlInstalledApp;
import io.melsaren.runtime.packages.JvlInstalledAppRepository;
import io.melsaren.runtime.packages.JvlPackageException;
import io.melsaren.runtime.packages.JvlPackageInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

public final class MelsarenSystemDatabase {
    public static final String SYSTEM_APP_ID = "io.melsaren.system";
    public static final String APPS_TABLE = "jvl_apps";
    public static final String PERMISSIONS_TABLE = "jvl_permissions";
    public static final String LOGS_TABLE = "jvl_logs";
    public static final String PACKAGES_TABLE = "jvl_packages";
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes, given to the underlying database as its quota.
     */
    public static final long DEFAULT_SYSTEM_QUOTA_BYTES = 50L * 1024L * 1024L;

    private final Path store;
    private final MelsarenLocalDatabase database;

    private MelsarenSystemDatabase(Path store) {
        // The store root is made absolute and normalized once, so every path later resolved from
        // it is absolute.
        this.store = store.toAbsolutePath().normalize();
        // The database lives in the system-db folder inside the store and always runs under
        // SYSTEM_APP_ID.
        this.database = MelsarenLocalDatabase.at(
                this.store.resolve("system-db"),
                SYSTEM_APP_ID,
                DEFAULT_SYSTEM_QUOTA_BYTES
        );
    }

    public static MelsarenSystemDatabase at(Path store) {
        return new MelsarenSystemDatabase(store);
    }

    public MelsarenLocalDatabase database() {
        return database;
    }

    public MelsarenLocalRecord app(String appId, String version) {
        // Key is appId:version; an app id or version that fails validation throws instead of
        // returning null.
        return database.get(APPS_TABLE, appVersionId(appId, version));
    }

    public MelsarenLocalRecord packageRecord(String appId, String version) {
        return database.get(PACKAGES_TABLE, appVersionId(appId, version));
    }

    public MelsarenLocalRecord permission(String appId, String version, String permission) {
        // Permission rows extend the app key with the permission name, e.g.
        // "demo.notes:1.2.0:storage.secure".
        return database.get(PERMISSIONS_TABLE, appVersionId(appId, version) + ":" + requirePermission(permission));
    }

    public List<MelsarenLocalRecord> logs() {
        return database.list(LOGS_TABLE);
    }

    public String exportJson() {
        return database.exportJson();
    }

    public void importJson(String exportJson, boolean replace) {
        database.importJson(exportJson, replace);
    }

    public MelsarenSystemDatabase syncFromStore() {
        // Registry lines run after the folder scan, so a registry row for the same app and version
        // replaces the "installed" row, status included.
        syncInstalledApps();
        syncRegistry();
        syncPermissions();
        syncOpenLogs();
        return this;
    }

    public void recordInstalledApp(JvlInstalledApp app, String status) {
        // Installs recorded from a loaded app carry an empty rollback path.
        recordPackageInfo(app.packageInfo(), app.installRoot(), status, "");
    }

    public void recordPackageInfo(JvlPackageInfo info, Path installRoot, String status, String rollbackPath) {
        String normalizedStatus = normalizeStatus(status);
        Path root = installRoot == null ? null : installRoot.toAbsolutePath().normalize();
        // Each metadata file that is absent, or that has no install root, is embedded as {}.
        String manifest = readObject(root == null ? null : root.resolve("manifest.json"));
        String law = readObject(root == null ? null : root.resolve("law.json"));
        String permissions = readObject(root == null ? null : root.resolve("permissions.json"));
        String signature = readObject(root == null ? null : root.resolve("signature.jws"));
        String id = appVersionId(info.appId(), info.version());
        // One timestamp is used for every time field in both rows; because the write is an upsert,
        // created_at is reset on each call.
        String now = now();

        database.upsert(
                APPS_TABLE,
                id,
                "{\"app_id\":\"" + MelsarenStorageJson.escape(info.appId()) + "\""
                        + ",\"name\":\"" + MelsarenStorageJson.escape(info.name()) + "\""
                        + ",\"version\":\"" + MelsarenStorageJson.escape(info.version()) + "\""
                        + ",\"status\":\"" + MelsarenStorageJson.escape(normalizedStatus) + "\""
                        + ",\"install_path\":\"" + MelsarenStorageJson.escape(root == null ? "" : root.toString()) + "\""
                        + ",\"manifest_json\":" + manifest
                        + ",\"law_json\":" + law
                        + ",\"permissions_json\":" + permissions
                        + ",\"signature\":" + signature
                        + ",\"created_at\":\"" + MelsarenStorageJson.escape(now) + "\""
                        + ",\"updated_at\":\"" + MelsarenStorageJson.escape(now) + "\"}"
        );

        // The package row shares the app row's id and signature, so the two tables can be joined
        // on appId:version.
        database.upsert(
                PACKAGES_TABLE,
                id,
                "{\"app_id\":\"" + MelsarenStorageJson.escape(info.appId()) + "\""
                        + ",\"version\":\"" + MelsarenStorageJson.escape(info.version()) + "\""
                        + ",\"package_hash\":\"" + MelsarenStorageJson.escape(info.payloadSha256()) + "\""
                        + ",\"signature\":" + signature
                        + ",\"installed_at\":\"" + MelsarenStorageJson.escape(now) + "\""
                        + ",\"rollback_path\":\"" + MelsarenStorageJson.escape(rollbackPath == null ? "" : rollbackPath) + "\"}"
        );
    }

    public void recordRegistryLine(String line) {
        // Lines that are not brace-wrapped, including blank ones, become {} and are then skipped
        // by the blank check.
        String json = objectOrEmpty(line);
        String appId = MelsarenStorageJson.string(json, "appId");
        String version = MelsarenStorageJson.string(json, "version");
        if (appId.isBlank() || version.isBlank()) {
            return;
        }
        String status = normalizeStatus(MelsarenStorageJson.string(json, "status"));
        String installPath = MelsarenStorageJson.string(json, "installPath");
        Path root = installPath.isBlank() ? null : Path.of(installPath).toAbsolutePath().normalize();
        // When the install path holds a manifest, the full package is loaded and recorded with the
        // line's status; a load failure falls through to the reduced row below.
        if (root != null && Files.isRegularFile(root.resolve("manifest.json"))) {
            try {
                recordInstalledApp(JvlInstalledAppRepository.load(root), status);
                return;
            } catch (JvlPackageException ignored) {
                // Unloadable install: fall back to a row built from the registry line alone.
            }
        }
        String id = appVersionId(appId, version);
        // The line's updatedAt, or the current time if absent, fills both created_at and
        // updated_at of the reduced row, whose metadata fields are all {}.
        String updatedAt = firstNonBlank(MelsarenStorageJson.string(json, "updatedAt"), now());
        database.upsert(
                APPS_TABLE,
                id,
                "{\"app_id\":\"" + MelsarenStorageJson.escape(appId) + "\""
                        + ",\"name\":\"\""
                        + ",\"version\":\"" + MelsarenStorageJson.escape(version) + "\""
                        + ",\"status\":\"" + MelsarenStorageJson.escape(status) + "\""
                        + ",\"install_path\":\"" + MelsarenStorageJson.escape(installPath) + "\""
                        + ",\"manifest_json\":{}"
                        + ",\"law_json\":{}"
                        + ",\"permissions_json\":{}"
                        + ",\"signature\":{}"
                        + ",\"created_at\":\"" + MelsarenStorageJson.escape(updatedAt) + "\""
                        + ",\"updated_at\":\"" + MelsarenStorageJson.escape(updatedAt) + "\"}"
        );
    }

    public void recordPermissionLine(String line) {
        String json = objectOrEmpty(line);
        String appId = MelsarenStorageJson.string(json, "appId");
        String version = MelsarenStorageJson.string(json, "version");
        String permission = MelsarenStorageJson.string(json, "permission");
        String action = MelsarenStorageJson.string(json, "action");
        // Lines missing any of the four key fields are skipped silently; a present but malformed
        // permission still throws in requirePermission.
        if (appId.isBlank() || version.isBlank() || permission.isBlank() || action.isBlank()) {
            return;
        }
        String createdAt = firstNonBlank(MelsarenStorageJson.string(json, "createdAt"), now());
        boolean granted = MelsarenStorageJson.bool(json, "granted", false);
        String id = appVersionId(appId, version) + ":" + requirePermission(permission);
        // granted_at is filled only when granted is true and revoked_at only when action is
        // exactly "revoked"; status holds the raw action text.
        database.upsert(
                PERMISSIONS_TABLE,
                id,
                "{\"app_id\":\"" + MelsarenStorageJson.escape(appId) + "\""
                        + ",\"version\":\"" + MelsarenStorageJson.escape(version) + "\""
                        + ",\"permission\":\"" + MelsarenStorageJson.escape(permission) + "\""
                        + ",\"status\":\"" + MelsarenStorageJson.escape(action) + "\""
                        + ",\"reason\":\"" + MelsarenStorageJson.escape(MelsarenStorageJson.string(json, "reason")) + "\""
                        + ",\"actor\":\"" + MelsarenStorageJson.escape(MelsarenStorageJson.string(json, "actor")) + "\""
                        + ",\"granted\":" + granted
                        + ",\"granted_at\":\"" + MelsarenStorageJson.escape(granted ? createdAt : "") + "\""
                        + ",\"revoked_at\":\"" + MelsarenStorageJson.escape("revoked".equals(action) ? createdAt : "") + "\""
                        + ",\"created_at\":\"" + MelsarenStorageJson.escape(createdAt) + "\""
                        + ",\"updated_at\":\"" + MelsarenStorageJson.escape(createdAt) + "\"}"
        );
    }

    public void recordOpenLogLine(String line) {
        String json = objectOrEmpty(line);
        String eventType = MelsarenStorageJson.string(json, "type");
        if (eventType.isBlank()) {
            return;
        }
        String id = MelsarenStorageJson.string(json, "id");
        if (id.isBlank()) {
            // With no id, a name-based UUID of the trimmed line becomes the key, so identical lines
            // map to one row and distinct ones do not share it.
            id = "log_" + UUID.nameUUIDFromBytes(json.getBytes(StandardCharsets.UTF_8));
        }
        database.upsert(
                LOGS_TABLE,
                requireRecordId(id),
                "{\"app_id\":\"" + MelsarenStorageJson.escape(MelsarenStorageJson.string(json, "appId")) + "\""
                        + ",\"event_type\":\"" + MelsarenStorageJson.escape(eventType) + "\""
                        + ",\"event_json\":" + compactObject(json)
                        + ",\"tps\":\"" + MelsarenStorageJson.escape(MelsarenStorageJson.string(json, "tps")) + "\""
                        + ",\"created_at\":\"" + MelsarenStorageJson.escape(MelsarenStorageJson.string(json, "createdAt")) + "\"}"
        );
    }

    private void syncInstalledApps() {
        Path apps = store.resolve("apps");
        if (!Files.isDirectory(apps)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(apps, 2)) {
            for (Path root : (Iterable<Path>) walk
                    .filter(path -> Files.isRegularFile(path.resolve("manifest.json")))
                    .sorted(Comparator.comparing(Path::toString))::iterator) {
                JvlInstalledApp app = JvlInstalledAppRepository.load(root);
                recordInstalledApp(app, "installed");
            }
        } catch (IOException e) {
            // Only walk I/O failures are wrapped here; errors from loading or recording an app
            // leave the loop unchanged.
            throw new MelsarenLocalDatabaseException("storage.system.io_failed", "Could not sync installed apps into system database.", e);
        }
    }

    private void syncRegistry() {
        readLines(store.resolve("registry.jsonl")).forEach(this::recordRegistryLine);
    }

    private void syncPermissions() {
        readLines(store.resolve("permissions.jsonl")).forEach(this::recordPermissionLine);
    }

    private void syncOpenLogs() {
        readLines(store.resolve("openlogs.jsonl")).forEach(this::recordOpenLogLine);
    }

    private static List<String> readLines(Path path) {
        // A missing source file counts as empty, so its sync step writes nothing.
        if (!Files.isRegularFile(path)) {
            return List.of();
        }
        try {
            return Files.readAllLines(path, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new MelsarenLocalDatabaseException("storage.system.io_failed", "Could not read system database source: " + path, e);
        }
    }

    private static String readObject(Path path) {
        if (path == null || !Files.isRegularFile(path)) {
            return "{}";
        }
        try {
            // Content that is not one well-formed JSON object is stored as {}; this applies to
            // signature.jws as well.
            return compactObject(Files.readString(path, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new MelsarenLocalDatabaseException("storage.system.io_failed", "Could not read package metadata for system database: " + path, e);
        }
    }

    private static String objectOrEmpty(String json) {
        String normalized = json == null ? "" : json.trim();
        // Only the first and last characters are checked; the text between them is not parsed.
        return normalized.startsWith("{") && normalized.endsWith("}") ? normalized : "{}";
    }

    private static String compactObject(String json) {
        String source = objectOrEmpty(json);
        if ("{}".equals(source) || !wellFormed(source)) {
            return "{}";
        }
        StringBuilder out = new StringBuilder(source.length());
        boolean inString = false;
        boolean escaped = false;
        // Whitespace is dropped outside strings only, and a backslash keeps the next character
        // from closing the string, e.g. { "a" : "x \" y" } becomes {"a":"x \" y"}.
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (inString) {
                out.append(c);
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            if (c == '"') {
                inString = true;
                out.append(c);
            } else if (!Character.isWhitespace(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static boolean wellFormed(String json) {
        try {
            MelsarenStorageJson.requireJsonObject(json, "package metadata");
            return true;
        } catch (MelsarenLocalDatabaseException e) {
            return false;
        }
    }

    private static String appVersionId(String appId, String version) {
        // Example: "demo.notes" and "1.2.0" give "demo.notes:1.2.0"; both parts are trimmed first.
        return requireAppId(appId) + ":" + requireVersion(version);
    }

    private static String requireAppId(String value) {
        String normalized = value == null ? "" : value.trim();
        // At least two dot-separated segments, each starting with a letter, so "notes" alone is
        // rejected.
        if (!normalized.matches("[A-Za-z][A-Za-z0-9_-]*(\\.[A-Za-z][A-Za-z0-9_-]*)+")) {
            throw new MelsarenLocalDatabaseException("storage.system.invalid_app", "Invalid system app id: " + value);
        }
        return normalized;
    }

    private static String requireVersion(String value) {
        String normalized = value == null ? "" : value.trim();
        // Needs three numeric parts with an optional -suffix or +suffix: "1.2.0-beta.1" passes,
        // "1.2" fails.
        if (!normalized.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+][A-Za-z0-9_.-]+)?")) {
            throw new MelsarenLocalDatabaseException("storage.system.invalid_version", "Invalid system app version: " + value);
        }
        return normalized;
    }

    private static String requirePermission(String value) {
        String normalized = value == null ? "" : value.trim();
        // Lowercase dotted names only, each segment starting with a letter, e.g. "storage.secure".
        if (!normalized.matches("[a-z][a-z0-9]*(\\.[a-z][a-z0-9]*)*")) {
            throw new MelsarenLocalDatabaseException("storage.system.invalid_permission", "Invalid system permission: " + value);
        }
        return normalized;
    }

    private static String requireRecordId(String value) {
        String normalized = value == null ? "" : value.trim();
        // 1 to 128 characters from letters, digits, underscore, dot, colon and dash; the generated
        // log_ ids always fit.
        if (!normalized.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new MelsarenLocalDatabaseException("storage.system.invalid_record", "Invalid system record id: " + value);
        }
        return normalized;
    }

    private static String normalizeStatus(String value) {
        String normalized = value == null ? "" : value.trim();
        // A null or blank status is stored as "installed"; other values are kept as trimmed,
        // unchecked.
        return normalized.isBlank() ? "installed" : normalized;
    }

    private static String firstNonBlank(String value, String fallback) {
        String normalized = value == null ? "" : value.trim();
        return normalized.isBlank() ? fallback : normalized;
    }

    private static String now() {
        // ISO-8601 text with the default zone's offset, used for every generated time field.
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now());
    }
}
