/*
 * Keeps one app's records encrypted at rest by wrapping a plain MelsarenLocalDatabase that lives
 * in the app's secure directory under a fixed internal app id. Writes validate the table, id and
 * JSON, then encrypt the record with the app's AES key, using app id, table and id as additional
 * data. Only the resulting envelope is stored. Reads turn each envelope back into a
 * MelsarenLocalRecord that keeps the inner row's timestamps. The key file is created by the first
 * write and read again for every decrypt, so decrypting a row when no key file exists fails with
 * key_missing. Export and import move the inner encrypted data through without decrypting it.
 */
package io.melsaren.runtime.storage;

import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stores each record as an AES-GCM envelope in an inner MelsarenLocalDatabase under
 * <dataRoot>/<appId>/secure. One key file per app lives in the keys directory beneath it.
 */
public final class MelsarenSecureLocalDatabase {
    /**
     * Written into every envelope and export; decryptRow rejects any envelope whose scheme
     * differs.
     */
    public static final String SCHEME = "storage.secure.v1";

    /**
     * The inner database always opens under this id rather than the caller's. The caller's id
     * instead shapes the directory, the key file name and the additional authenticated data.
     */
    private static final String SECURE_SCOPE_APP_ID = "io.melsaren.secure";
    private static final String ALGORITHM = "AES/GCM/NoPadding";
    private static final int GCM_TAG_BITS = 128;
    /**
     * A 12-byte IV and 128-bit tag are the standard GCM sizes; a fresh IV is drawn for every
     * encryption.
     */
    private static final int IV_BYTES = 12;

    private final Path secureRoot;
    private final String appId;
    private final MelsarenLocalDatabase database;
    private final Path keysRoot;
    private final OpenLogWriter openLogs;
    private final SecureRandom random = new SecureRandom();

    private MelsarenSecureLocalDatabase(Path dataRoot, String appId, long quotaBytes, OpenLogWriter openLogs) {
        Path normalizedDataRoot = dataRoot.toAbsolutePath().normalize();
        // App id validation happens first, since both the path and the error below depend on it.
        this.appId = requireAppId(appId);
        this.secureRoot = normalizedDataRoot.resolve(this.appId).resolve("secure").normalize();
        // A further guard that the resolved directory stays inside dataRoot after normalization.
        if (!secureRoot.startsWith(normalizedDataRoot)) {
            throw new MelsarenLocalDatabaseException("storage.secure.invalid_path", "Invalid secure storage root for app: " + appId);
        }
        this.database = MelsarenLocalDatabase.at(secureRoot, SECURE_SCOPE_APP_ID, quotaBytes);
        this.keysRoot = secureRoot.resolve("keys");
        this.openLogs = openLogs == null ? OpenLogWriter.noop() : openLogs;
    }

    public static MelsarenSecureLocalDatabase at(Path dataRoot, String appId) {
        return at(dataRoot, appId, MelsarenLocalDatabase.DEFAULT_QUOTA_BYTES, OpenLogWriter.noop());
    }

    public static MelsarenSecureLocalDatabase at(Path dataRoot, String appId, OpenLogWriter openLogs) {
        return at(dataRoot, appId, MelsarenLocalDatabase.DEFAULT_QUOTA_BYTES, openLogs);
    }

    public static MelsarenSecureLocalDatabase at(Path dataRoot, String appId, long quotaBytes, OpenLogWriter openLogs) {
        return new MelsarenSecureLocalDatabase(dataRoot, appId, quotaBytes, openLogs);
    }

    public String appId() {
        return appId;
    }

    public Path secureRoot() {
        return secureRoot;
    }

    public Path keysRoot() {
        return keysRoot;
    }

    public long quotaBytes() {
        return database.quotaBytes();
    }

    /**
     * The walk counts every regular file under the secure root, the key file included, not just
     * the inner database's rows. A missing root counts as zero bytes.
     */
    public long usageBytes() {
        if (!Files.exists(secureRoot)) {
            return 0;
        }
        try (Stream<Path> walk = Files.walk(secureRoot)) {
            return walk.filter(Files::isRegularFile)
                    .mapToLong(this::size)
                    .sum();
        } catch (IOException error) {
            throw new MelsarenLocalDatabaseException("storage.secure.io_failed", "Could not measure secure local storage.", error);
        }
    }

    public List<String> tables() {
        return database.tables();
    }

    public MelsarenLocalRecord upsert(String table, String id, String recordJson) {
        // With a blank actor, a key created by this call is logged with the actor "~system".
        return upsert(table, id, recordJson, "", "");
    }

    public MelsarenLocalRecord upsert(String table, String id, String recordJson, String actor, String tps) {
        String normalizedTable = requireTable(table);
        String normalizedRecord = MelsarenStorageJson.requireJsonObject(recordJson, "secure record");
        String normalizedId = requireRecordId(id);
        // Each write draws a new random IV, so storing the same record twice yields different
        // ciphertext.
        String encrypted = encryptRecord(normalizedTable, normalizedId, normalizedRecord, actor, tps);
        // The actor only reaches the key-creation log. The blank updatedAt lets the inner database
        // stamp the row with the current time.
        MelsarenLocalRecord row = database.upsert(normalizedTable, normalizedId, encrypted, "", tps);
        // The stored row is decrypted again before returning, which reads the key file back and
        // confirms the envelope decrypts.
        return decryptRow(normalizedTable, row);
    }

    public MelsarenLocalRecord get(String table, String id) {
        String normalizedTable = requireTable(table);
        MelsarenLocalRecord row = database.get(normalizedTable, requireRecordId(id));
        // An absent row returns null without reading the key.
        return row == null ? null : decryptRow(normalizedTable, row);
    }

    public List<MelsarenLocalRecord> list(String table) {
        String normalizedTable = requireTable(table);
        // A single row that fails to decrypt makes the whole list call throw.
        return database.list(normalizedTable).stream()
                .map(row -> decryptRow(normalizedTable, row))
                .toList();
    }

    public void delete(String table, String id) {
        // Delete and clear only validate their names; neither needs the key.
        database.delete(requireTable(table), requireRecordId(id));
    }

    public void clear(String table) {
        database.clear(requireTable(table));
    }

    public void reset() {
        // The keys directory lies under secureRoot, so reset deletes the key too. A later write
        // then makes a new key, and rows imported from an earlier export fail with key_mismatch.
        deleteTree(secureRoot);
    }

    public String exportJson() {
        // Only the inner database's envelopes are exported; the key never appears in the output.
        return "{\"appId\":\"" + MelsarenStorageJson.escape(appId)
                + "\",\"encrypted\":true"
                + ",\"scheme\":\"" + SCHEME + "\""
                + ",\"database\":" + database.exportJson()
                + "}";
    }

    public void importJson(String exportJson, boolean replace) {
        String normalized = MelsarenStorageJson.requireJsonObject(exportJson, "secure import data");
        // Accepts either the wrapper produced by exportJson, read from its "database" field, or a
        // bare inner export.
        String encrypted = MelsarenStorageJson.objectField(normalized, "database");
        if (encrypted.isBlank()) {
            encrypted = normalized;
        }
        database.importJson(encrypted, replace);
    }

    private String encryptRecord(String table, String id, String recordJson, String actor, String tps) {
        SecretKey key = keyFor(actor, tps);
        try {
            byte[] iv = new byte[IV_BYTES];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
            // The additional data binds the ciphertext to app, table and id. An envelope copied to
            // another id or table fails decryption with decryption_failed.
            cipher.updateAAD(aad(table, id));
            byte[] ciphertext = cipher.doFinal(recordJson.getBytes(StandardCharsets.UTF_8));
            // keyId lets decryptRow detect a different key before it tries to decrypt.
            return "{\"secure\":{\"scheme\":\"" + SCHEME + "\""
                    + ",\"alg\":\"" + ALGORITHM + "\""
                    + ",\"keyId\":\"" + MelsarenStorageJson.escape(keyId(key)) + "\""
                    + ",\"iv\":\"" + Base64.getEncoder().encodeToString(iv) + "\""
                    + ",\"ciphertext\":\"" + Base64.getEncoder().encodeToString(ciphertext) + "\""
                    + "}}";
        } catch (GeneralSecurityException error) {
            throw new MelsarenLocalDatabaseException("storage.secure.encryption_failed", "Could not encrypt secure local record.", error);
        }
    }

    private MelsarenLocalRecord decryptRow(String table, MelsarenLocalRecord row) {
        String secure = MelsarenStorageJson.requiredObject(row.recordJson(), "secure");
        String scheme = MelsarenStorageJson.string(secure, "scheme");
        if (!SCHEME.equals(scheme)) {
            throw new MelsarenLocalDatabaseException("storage.secure.unsupported_scheme", "Unsupported secure local database scheme: " + scheme);
        }
        SecretKey key = readKey();
        String storedKeyId = MelsarenStorageJson.string(secure, "keyId");
        // An envelope with a blank keyId skips the comparison and goes straight to decryption.
        if (!storedKeyId.isBlank() && !storedKeyId.equals(keyId(key))) {
            throw new MelsarenLocalDatabaseException("storage.secure.key_mismatch", "Secure local database key does not match stored record metadata.");
        }
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            // Malformed Base64 throws IllegalArgumentException, which the catch below maps to
            // decryption_failed along with tag failures.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, Base64.getDecoder().decode(MelsarenStorageJson.requiredString(secure, "iv"))));
            cipher.updateAAD(aad(table, row.id()));
            String plaintext = new String(cipher.doFinal(Base64.getDecoder().decode(MelsarenStorageJson.requiredString(secure, "ciphertext"))), StandardCharsets.UTF_8);
            // The plaintext must again be a JSON object, and the id and timestamps come from the
            // inner row unchanged.
            return new MelsarenLocalRecord(row.id(), MelsarenStorageJson.requireJsonObject(plaintext, "secure record"), row.createdAt(), row.createdTps(), row.updatedAt(), row.updatedTps());
        } catch (GeneralSecurityException | IllegalArgumentException error) {
            throw new MelsarenLocalDatabaseException("storage.secure.decryption_failed", "Could not decrypt secure local record.", error);
        }
    }

    /**
     * Returns the existing key file if there is one, otherwise generates a 256-bit key. createFile
     * makes a concurrent second creator fail with io_failed instead of overwriting the first key.
     */
    private SecretKey keyFor(String actor, String tps) {
        Path path = keyPath();
        // An existing key is returned whatever the actor or tps; only creation is logged.
        if (Files.isRegularFile(path)) {
            return readKey();
        }
        try {
            Files.createDirectories(path.getParent());
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey key = generator.generateKey();
            // The file is created owner-only before the key is written into it. On non-POSIX
            // filesystems it keeps its default mode.
            createOwnerOnly(path);
            Files.writeString(
                    path,
                    Base64.getEncoder().encodeToString(key.getEncoded()) + "\n",
                    StandardCharsets.UTF_8,
                    StandardOpenOption.WRITE
            );
            openLogs.append(OpenLogEvent.create(
                    "storage.secure.key.created",
                    appId,
                    "storage.secure",
                    tps,
                    normalizeActor(actor),
                    "created",
                    OpenLogEvent.jsonDetails(
                            "keyId", keyId(key),
                            "algorithm", ALGORITHM,
                            "scheme", SCHEME
                    )
            ));
            return key;
        } catch (GeneralSecurityException error) {
            throw new MelsarenLocalDatabaseException("storage.secure.key_failed", "Could not create secure local database key.", error);
        } catch (IOException error) {
            throw new MelsarenLocalDatabaseException("storage.secure.io_failed", "Could not write secure local database key: " + path, error);
        }
    }

    private SecretKey readKey() {
        Path path = keyPath();
        try {
            if (!Files.isRegularFile(path)) {
                throw new MelsarenLocalDatabaseException("storage.secure.key_missing", "Missing secure local database key for " + appId + ".");
            }
            // trim removes the trailing newline that keyFor writes after the Base64 text.
            byte[] bytes = Base64.getDecoder().decode(Files.readString(path, StandardCharsets.UTF_8).trim());
            return new SecretKeySpec(bytes, "AES");
        } catch (IOException | IllegalArgumentException error) {
            throw new MelsarenLocalDatabaseException("storage.secure.io_failed", "Could not read secure local database key: " + path, error);
        }
    }

    private Path keyPath() {
        // For example, app id "com.example.app" gives "com.example.app-" plus 16 hex digits and
        // ".aes256".
        return keysRoot.resolve(fileStem(appId) + ".aes256");
    }

    private byte[] aad(String table, String id) {
        // The table and id patterns exclude newlines, so the newline separators keep the three
        // fields from running together.
        return (appId + "\n" + table + "\n" + id).getBytes(StandardCharsets.UTF_8);
    }

    private long size(Path path) {
        try {
            return Files.size(path);
        } catch (IOException error) {
            throw new MelsarenLocalDatabaseException("storage.secure.io_failed", "Could not measure secure local storage file: " + path, error);
        }
    }

    private static void deleteTree(Path root) {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse path order visits children before their parent directories, so each
            // directory is empty when deleted.
            for (Path path : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.deleteIfExists(path);
            }
        } catch (IOException error) {
            throw new MelsarenLocalDatabaseException("storage.secure.io_failed", "Could not reset secure local database: " + root, error);
        }
    }

    private static String requireAppId(String value) {
        String normalized = value == null ? "" : value.trim();
        // At least two dot-separated segments, each starting with a letter, are required:
        // "com.notes" passes, while "notes" and "com..notes" fail.
        if (!normalized.matches("[A-Za-z][A-Za-z0-9_-]*(\\.[A-Za-z][A-Za-z0-9_-]*)+")) {
            throw new MelsarenLocalDatabaseException("storage.secure.invalid_app", "Invalid Melsaren app id: " + value);
        }
        return normalized;
    }

    private static String requireTable(String value) {
        String normalized = value == null ? "" : value.trim();
        // 1 to 64 characters that start with a letter.
        if (!normalized.matches("[A-Za-z][A-Za-z0-9_-]{0,63}")) {
            throw new MelsarenLocalDatabaseException("storage.secure.invalid_table", "Invalid secure local table name: " + value);
        }
        return normalized;
    }

    private static String requireRecordId(String value) {
        String normalized = value == null ? "" : value.trim();
        // 1 to 128 characters; dots and colons are allowed, unlike in table names.
        if (!normalized.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new MelsarenLocalDatabaseException("storage.secure.invalid_record", "Invalid secure local record id: " + value);
        }
        return normalized;
    }

    private static String normalizeActor(String actor) {
        String normalized = actor == null ? "" : actor.trim();
        return normalized.isBlank() ? "~system" : normalized;
    }

    private static String keyId(SecretKey key) {
        // The id is derived from the raw key bytes, so any two equal keys share an id.
        return "sha256:" + sha256(key.getEncoded());
    }

    private static String fileStem(String appId) {
        // Lowercases the id, replaces characters outside the set with "-", and truncates to 48.
        // The appended hash prefix of the exact id keeps ids that fold or truncate alike apart.
        String readable = appId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.:-]", "-");
        if (readable.length() > 48) {
            readable = readable.substring(0, 48);
        }
        return readable + "-" + sha256(appId.getBytes(StandardCharsets.UTF_8)).substring(0, 16);
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (GeneralSecurityException error) {
            throw new MelsarenLocalDatabaseException("storage.secure.hash_failed", "SHA-256 is unavailable.", error);
        }
    }

    private static void createOwnerOnly(Path path) throws IOException {
        // POSIX attributes are requested only where the filesystem offers the posix view; passing
        // them elsewhere would make createFile throw.
        if (!path.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            // Non-POSIX filesystems do not support POSIX owner-only file modes.
            Files.createFile(path);
            return;
        }
        Files.createFile(path, PosixFilePermissions.asFileAttribute(Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)));
    }
}
