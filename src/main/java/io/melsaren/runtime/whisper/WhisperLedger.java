/*
 * Keeps Whisper items in an append-only JSON Lines file and routes every field through
 * WhisperLocalEncryption in both directions. append() encrypts first, serializes with line() and
 * appends. items() reads the whole file, parses each non-blank line with item() and decrypts it.
 * inbox() and vault() are filters over items(), so each call re-reads and re-decrypts the entire
 * ledger. The ledger file and the encryption helper are both anchored at the same normalized store
 * root.
 */
package io.melsaren.runtime.whisper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.util.List;

/**
 * The local Whisper ledger, <store>/whisper/ledger.jsonl: one JSON line a item, its subject, body
 * and storage URI encrypted through WhisperLocalEncryption, and decrypted again on every read.
 */
public final class WhisperLedger {
    private final Path file;
    private final WhisperLocalEncryption encryption;

    private WhisperLedger(Path store) {
        // Normalizing once means the ledger path and the encryption helper resolve against the
        // same absolute root, whatever relative form the caller passed in.
        Path root = store.toAbsolutePath().normalize();
        this.file = root.resolve("whisper/ledger.jsonl");
        this.encryption = WhisperLocalEncryption.at(root);
    }

    public static WhisperLedger at(Path store) {
        return new WhisperLedger(store);
    }

    /**
     * Returns the item as written, with its fields encrypted.
     */
    public WhisperItem append(WhisperItem item, String actor) {
        // Encryption happens before any I/O, so only the encrypted form reaches disk. The caller
        // gets that encrypted item back, not the one it passed in.
        WhisperItem encrypted = encryption.encryptForLedger(item, actor);
        try {
            // Creates the whisper directory on the first append; later calls find it already
            // present.
            Files.createDirectories(file.getParent());
            // CREATE plus APPEND adds exactly one newline-terminated line per call and never
            // rewrites earlier lines, which keeps the file readable line by line.
            Files.writeString(file, line(encrypted) + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new WhisperException("Could not write Whisper ledger " + file + ": " + e.getMessage(), e);
        }
        return encrypted;
    }

    public List<WhisperItem> items() {
        // A store that has never been appended to yields an empty list rather than an error.
        if (!Files.isRegularFile(file)) {
            return List.of();
        }
        try {
            // Blank lines are skipped. A single unparsable line makes the whole read throw instead
            // of returning a partial list.
            return Files.readAllLines(file, StandardCharsets.UTF_8).stream()
                    .filter(line -> !line.isBlank())
                    .map(line -> encryption.decryptFromLedger(item(line)))
                    .toList();
        } catch (IOException e) {
            throw new WhisperException("Could not read Whisper ledger " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * Which items count as the owner's inbox is decided entirely by WhisperItem.inboxFor; vault()
     * below works the same way with vaultFor.
     */
    public List<WhisperItem> inbox(String owner) {
        return items().stream().filter(item -> item.inboxFor(owner)).toList();
    }

    public List<WhisperItem> vault(String owner) {
        return items().stream().filter(item -> item.vaultFor(owner)).toList();
    }

    /**
     * The signatureJson and encryptionJson fields are embedded raw as JSON objects rather than
     * quoted strings, and storageBytes and shouldNotify are written unquoted. createdAt uses
     * OffsetDateTime's toString, which OffsetDateTime.parse reads back in item().
     */
    private static String line(WhisperItem item) {
        return "{\"id\":\"" + WhisperJson.escape(item.id()) + "\""
                + ",\"type\":\"" + item.type().code() + "\""
                + ",\"from\":\"" + WhisperJson.escape(item.from()) + "\""
                + ",\"to\":\"" + WhisperJson.escape(item.to()) + "\""
                + ",\"subject\":\"" + WhisperJson.escape(item.subject()) + "\""
                + ",\"body\":\"" + WhisperJson.escape(item.body()) + "\""
                + ",\"storageUri\":\"" + WhisperJson.escape(item.storageUri()) + "\""
                + ",\"storageBytes\":" + item.storageBytes()
                + ",\"space\":\"" + WhisperJson.escape(item.space()) + "\""
                + ",\"status\":\"" + item.status().code() + "\""
                + ",\"shouldNotify\":" + item.shouldNotify()
                + ",\"proofSha256\":\"" + WhisperJson.escape(item.proofSha256()) + "\""
                + ",\"signatureJson\":" + item.signatureJson()
                + ",\"encryptionJson\":" + item.encryptionJson()
                + ",\"createdAt\":\"" + item.createdAt() + "\""
                + ",\"createdTps\":\"" + WhisperJson.escape(item.createdTps()) + "\"}";
    }

    /**
     * Rebuilds an item from one line by looking up each key, the inverse of line(). The type code
     * goes through WhisperItemType.from, which throws on an unknown code.
     */
    private static WhisperItem item(String line) {
        return new WhisperItem(
                WhisperJson.string(line, "id"),
                WhisperItemType.from(WhisperJson.string(line, "type")),
                WhisperJson.string(line, "from"),
                WhisperJson.string(line, "to"),
                WhisperJson.string(line, "subject"),
                WhisperJson.string(line, "body"),
                WhisperJson.string(line, "storageUri"),
                Long.parseLong(WhisperJson.string(line, "storageBytes")),
                WhisperJson.string(line, "space"),
                WhisperDeliveryStatus.from(WhisperJson.string(line, "status")),
                WhisperJson.bool(line, "shouldNotify"),
                WhisperJson.string(line, "proofSha256"),
                WhisperJson.objectField(line, "signatureJson"),
                WhisperJson.objectField(line, "encryptionJson"),
                OffsetDateTime.parse(WhisperJson.string(line, "createdAt")),
                WhisperJson.string(line, "createdTps"));
    }
}
