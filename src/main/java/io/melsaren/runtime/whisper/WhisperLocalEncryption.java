/*
 * Encrypts the subject, body and storage URI of Whisper items with AES-256-GCM before they reach
 * the ledger, and decrypts them when read back. Each owner has one key, a Base64 file under
 * whisper/keys in the store, created on first encryption with an event appended to openlogs.jsonl.
 * encryptForLedger picks the owner, gets or creates its key, encrypts each non-blank field with
 * its own IV, blanks those fields and records IVs, ciphertexts, owner and key id in
 * encryptionJson. decryptFromLedger reads that metadata, loads the same owner's key without
 * creating one, and restores the plaintext.
 */
package io.melsaren.runtime.whisper;

import io.melsaren.runtime.identity.SoftId;
import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Local AES-256-GCM protection for Whisper/Vault fields.
 *
 * <p>Keys are stored per owner under the local store; encrypted fields are
 * written to the ledger with their metadata in {@code encryptionJson}.
 */
final class WhisperLocalEncryption {

    /**
     * Written into every metadata object and compared on decrypt; an item carrying any other
     * scheme makes decryptFromLedger throw.
     */
    private static final String SCHEME = "whisper.local.v1";
    private static final String ALGORITHM = "AES/GCM/NoPadding";
    private static final int GCM_TAG_BITS = 128;
    /**
     * Twelve bytes is the standard GCM nonce length; a fresh random IV is drawn for every field,
     * and the cipher appends the 128-bit tag to the ciphertext.
     */
    private static final int IV_BYTES = 12;

    private final Path keysRoot;
    private final OpenLogWriter openLogs;
    private final SecureRandom random = new SecureRandom();

    /**
     * Both paths hang off the absolute, normalized store path: keys under whisper/keys and
     * key-creation events in openlogs.jsonl.
     */
    private WhisperLocalEncryption(Path store) {
        Path root = store.toAbsolutePath().normalize();
        this.keysRoot = root.resolve("whisper/keys");
        this.openLogs = OpenLogWriter.to(root.resolve("openlogs.jsonl"));
    }

    static WhisperLocalEncryption at(Path store) {
        return new WhisperLocalEncryption(store);
    }

    Path keysRoot() {
        return keysRoot;
    }

    WhisperItem encryptForLedger(WhisperItem item, String actor) {
        // Already encrypted items are returned unchanged, so a second call does not encrypt again.
        if (item == null || item.hasLocalEncryption()) {
            return item;
        }
        String owner = encryptionOwner(item);
        // The key is fetched or created before the fields are checked, so an item whose three
        // fields are all blank still leaves a key file behind although it is returned unencrypted.
        SecretKey key = keyFor(owner, actor, item.createdTps());
        FieldCipher subject = encryptField(key, item.subject());
        FieldCipher body = encryptField(key, item.body());
        FieldCipher storageUri = encryptField(key, item.storageUri());
        // Blank fields yield empty ciphers and are not encrypted; when none has content there is
        // nothing to record.
        if (subject.isEmpty() && body.isEmpty() && storageUri.isEmpty()) {
            return item;
        }
        String encryptionJson = encryptionJson(owner, keyId(key), subject, body, storageUri);
        // Encrypted fields are replaced by "" while blank ones keep their original value;
        // WhisperItem's constructor validates the rebuilt record again.
        return new WhisperItem(
                item.id(),
                item.type(),
                item.from(),
                item.to(),
                subject.isEmpty() ? item.subject() : "",
                body.isEmpty() ? item.body() : "",
                storageUri.isEmpty() ? item.storageUri() : "",
                item.storageBytes(),
                item.space(),
                item.status(),
                item.shouldNotify(),
                item.proofSha256(),
                item.signatureJson(),
                encryptionJson,
                item.createdAt(),
                item.createdTps()
        );
    }

    WhisperItem decryptFromLedger(WhisperItem item) {
        if (item == null || !item.hasLocalEncryption()) {
            return item;
        }
        String metadata = item.encryptionJson();
        String scheme = jsonString(metadata, "scheme");
        if (!SCHEME.equals(scheme)) {
            throw new WhisperException("Unsupported Whisper local encryption scheme: " + scheme);
        }
        String owner = jsonString(metadata, "owner");
        // The owner comes from the metadata, not the item, and readKey throws when that owner's
        // key file is missing instead of creating a new key that could not decrypt old data.
        SecretKey key = readKey(owner);
        String keyId = jsonString(metadata, "keyId");
        // An absent keyId skips the check; a present one must equal the hash of the loaded key,
        // which catches a key file that was replaced.
        if (!keyId.isBlank() && !keyId.equals(keyId(key))) {
            throw new WhisperException("Whisper local encryption key mismatch for " + owner);
        }
        // Each field falls back to the stored value when its IV or ciphertext is absent, which
        // covers fields that were blank at encryption time.
        String subject = decryptField(key, metadata, "subject", item.subject());
        String body = decryptField(key, metadata, "body", item.body());
        String storageUri = decryptField(key, metadata, "storageUri", item.storageUri());
        return new WhisperItem(
                item.id(),
                item.type(),
                item.from(),
                item.to(),
                subject,
                body,
                storageUri,
                item.storageBytes(),
                item.space(),
                item.status(),
                item.shouldNotify(),
                item.proofSha256(),
                item.signatureJson(),
                item.encryptionJson(),
                item.createdAt(),
                item.createdTps()
        );
    }

    private SecretKey keyFor(String owner, String actor, String tps) {
        String normalizedOwner = normalizeOwner(owner);
        Path path = keyPath(normalizedOwner);
        if (Files.isRegularFile(path)) {
            return readKey(normalizedOwner);
        }
        try {
            Files.createDirectories(path.getParent());
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey key = generator.generateKey();
            // CREATE_NEW fails with an IOException if the file appeared after the check above, so
            // a concurrent creator makes this call throw instead of overwriting the other key.
            Files.writeString(
                    path,
                    Base64.getEncoder().encodeToString(key.getEncoded()) + "\n",
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE
            );
            setOwnerOnlyPermissions(path);
            // The event records only owner, key id and algorithm, never key material.
            openLogs.append(OpenLogEvent.create("whisper.local.encryption.key.created", "one.nextera.whisper",
                    "", tps, normalizeActor(actor), "created",
                    OpenLogEvent.jsonDetails("owner", normalizedOwner, "keyId", keyId(key), "algorithm", ALGORITHM)));
            return key;
        } catch (GeneralSecurityException e) {
            throw new WhisperException("Could not create Whisper local encryption key: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new WhisperException("Could not write Whisper local encryption key " + path + ": " + e.getMessage(), e);
        }
    }

    private SecretKey readKey(String owner) {
        String normalizedOwner = normalizeOwner(owner);
        Path path = keyPath(normalizedOwner);
        try {
            if (!Files.isRegularFile(path)) {
                throw new WhisperException("Missing Whisper local encryption key for " + normalizedOwner + ": " + path);
            }
            // The file holds one Base64 line; trimming drops the newline written at creation, and
            // malformed Base64 raises IllegalArgumentException, which is wrapped.
            byte[] bytes = Base64.getDecoder().decode(Files.readString(path, StandardCharsets.UTF_8).trim());
            return new SecretKeySpec(bytes, "AES");
        } catch (IOException | IllegalArgumentException e) {
            throw new WhisperException("Could not read Whisper local encryption key " + path + ": " + e.getMessage(), e);
        }
    }

    private FieldCipher encryptField(SecretKey key, String value) {
        String normalized = value == null ? "" : value;
        if (normalized.isBlank()) {
            return FieldCipher.empty();
        }
        try {
            byte[] iv = new byte[IV_BYTES];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
            // The ciphertext is the UTF-8 bytes under GCM with the authentication tag at its end;
            // IV and ciphertext are each Base64-encoded for the JSON.
            byte[] ciphertext = cipher.doFinal(normalized.getBytes(StandardCharsets.UTF_8));
            return new FieldCipher(
                    Base64.getEncoder().encodeToString(iv),
                    Base64.getEncoder().encodeToString(ciphertext)
            );
        } catch (GeneralSecurityException e) {
            throw new WhisperException("Could not encrypt Whisper field: " + e.getMessage(), e);
        }
    }

    private String decryptField(SecretKey key, String metadata, String field, String fallback) {
        // Keys are built from the field name, e.g. "bodyIv" and "bodyCiphertext"; if either is
        // blank the fallback, or "" for null, is returned.
        String iv = jsonString(metadata, field + "Iv");
        String ciphertext = jsonString(metadata, field + "Ciphertext");
        if (iv.isBlank() || ciphertext.isBlank()) {
            return fallback == null ? "" : fallback;
        }
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, Base64.getDecoder().decode(iv)));
            // A wrong key or altered ciphertext fails GCM tag verification with a
            // GeneralSecurityException, reported as a WhisperException naming the field.
            return new String(cipher.doFinal(Base64.getDecoder().decode(ciphertext)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new WhisperException("Could not decrypt Whisper " + field + ": " + e.getMessage(), e);
        }
    }

    private String encryptionJson(String owner, String keyId, FieldCipher subject, FieldCipher body, FieldCipher storageUri) {
        StringBuilder json = new StringBuilder(320);
        // Produces one flat object, e.g.
        // {"scheme":"whisper.local.v1","alg":"AES/GCM/NoPadding","owner":"...","keyId":"sha256:...","bodyIv":"...","bodyCiphertext":"...","hasBody":true}
        // when only the body was encrypted.
        json.append('{')
                .append("\"scheme\":\"").append(SCHEME).append("\",")
                .append("\"alg\":\"").append(ALGORITHM).append("\",")
                .append("\"owner\":\"").append(WhisperJson.escape(normalizeOwner(owner))).append("\",")
                .append("\"keyId\":\"").append(WhisperJson.escape(keyId)).append("\"");
        appendField(json, "subject", subject);
        appendField(json, "body", body);
        appendField(json, "storageUri", storageUri);
        return json.append('}').toString();
    }

    private static void appendField(StringBuilder json, String field, FieldCipher cipher) {
        if (cipher.isEmpty()) {
            return;
        }
        // Capitalizes the first letter for the flag name, so "storageUri" yields "hasStorageUri".
        String upper = Character.toUpperCase(field.charAt(0)) + field.substring(1);
        json.append(",\"").append(field).append("Iv\":\"")
                .append(WhisperJson.escape(cipher.ivBase64())).append("\"")
                .append(",\"").append(field).append("Ciphertext\":\"")
                .append(WhisperJson.escape(cipher.ciphertextBase64())).append("\"")
                .append(",\"has").append(upper).append("\":true");
    }

    private Path keyPath(String owner) {
        return keysRoot.resolve(fileStem(owner) + ".aes256");
    }

    private static String fileStem(String owner) {
        String normalized = normalizeOwner(owner);
        // For an owner that normalizes to "~alice" the readable part is "softid-alice"; characters
        // outside a-z, 0-9 and "_.:-" become "-" and the result is cut to 48 characters.
        String readable = normalized.toLowerCase(Locale.ROOT)
                .replace("~", "softid-")
                .replaceAll("[^a-z0-9_.:-]", "-");
        if (readable.length() > 48) {
            readable = readable.substring(0, 48);
        }
        // The first 16 hex digits of the SHA-256 of the full, un-lowercased owner are appended,
        // giving e.g. "softid-alice-" plus 16 hex digits, so owners whose readable parts collide
        // after lowercasing, replacement or truncation still differ unless their hashes share that
        // prefix.
        return readable + "-" + sha256(normalized.getBytes(StandardCharsets.UTF_8)).substring(0, 16);
    }

    private static String encryptionOwner(WhisperItem item) {
        // A named space other than "vault" owns the key; otherwise a non-vault item with a
        // recipient uses the recipient and everything else the sender, e.g. a vault item in space
        // "vault" is keyed to its author, a plain Whisper with no space to its recipient.
        if (!item.space().isBlank() && !"vault".equals(item.space())) {
            return item.space();
        }
        if (item.type() != WhisperItemType.VAULT_ITEM && !item.to().isBlank()) {
            return item.to();
        }
        return item.from();
    }

    private static String normalizeOwner(String owner) {
        String normalized = owner == null ? "" : owner.trim();
        if (normalized.isBlank()) {
            throw new WhisperException("Whisper local encryption owner is required.");
        }
        // Valid SoftIds are normalized; other non-blank strings are kept as trimmed.
        return SoftId.isValid(normalized) ? SoftId.parse(normalized).normalized() : normalized;
    }

    private static String normalizeActor(String actor) {
        String normalized = actor == null ? "" : actor.trim();
        if (normalized.isBlank()) {
            return "~system";
        }
        return SoftId.isValid(normalized) ? SoftId.parse(normalized).normalized() : normalized;
    }

    private static String keyId(SecretKey key) {
        // Identifies a key by the hex SHA-256 of its raw bytes, prefixed "sha256:", so decryption
        // can detect a swapped key file without storing the key.
        return "sha256:" + sha256(key.getEncoded());
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (GeneralSecurityException e) {
            throw new WhisperException("SHA-256 is unavailable.", e);
        }
    }

    private static String jsonString(String json, String key) {
        return WhisperJson.string(json, key);
    }

    private static void setOwnerOnlyPermissions(Path path) {
        try {
            Files.setPosixFilePermissions(path, Set.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE
            ));
        } catch (UnsupportedOperationException | IOException ignored) {
            // Best-effort only on non-POSIX filesystems.
        }
    }

    /**
     * Pairs the Base64 IV and ciphertext of one field; it counts as empty when either part is
     * blank, which is how blank input fields are skipped throughout.
     */
    private record FieldCipher(String ivBase64, String ciphertextBase64) {
        static FieldCipher empty() {
            return new FieldCipher("", "");
        }

        boolean isEmpty() {
            return ivBase64.isBlank() || ciphertextBase64.isBlank();
        }
    }
}
