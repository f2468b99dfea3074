/*
 * Carries one stored Whisper item and validates it on every construction, so an instance holds
 * trimmed text within fixed length limits, a normalized sender, a lowercase proof digest and
 * brace-wrapped signature and encryption metadata. The two shorter constructors supply "{}" for
 * encryption metadata and, in one case, zero storage bytes, then delegate to the canonical one.
 * Inbox checks use the normalized recipient and vault checks the normalized sender.
 */
package io.melsaren.runtime.whisper;

import io.melsaren.runtime.identity.SoftId;

import java.time.OffsetDateTime;
import java.util.Locale;
import java.util.UUID;

/**
 * Portable Whisper durable representation.
 */
public record WhisperItem(
        String id,
        WhisperItemType type,
        String from,
        String to,
        String subject,
        String body,
        String storageUri,
        long storageBytes,
        String space,
        WhisperDeliveryStatus status,
        boolean shouldNotify,
        String proofSha256,
        String signatureJson,
        String encryptionJson,
        OffsetDateTime createdAt,
        String createdTps
) {
    public WhisperItem {
        id = normalizeId(id);
        type = type == null ? WhisperItemType.WHISPER : type;
        from = SoftId.parse(from).normalized();
        to = normalizeTo(to);
        // Limits apply after trimming: subject 160, body 8192, storageUri 1024 and space 128
        // characters; longer values throw rather than being cut.
        subject = normalizeText(subject, 160, "subject");
        body = normalizeText(body, 8192, "body");
        storageUri = normalizeText(storageUri, 1024, "storageUri");
        // A negative byte count is clamped to 0 instead of rejected.
        storageBytes = Math.max(0, storageBytes);
        space = normalizeText(space, 128, "space");
        status = status == null ? WhisperDeliveryStatus.QUEUED : status;
        // Uses the already defaulted status, so a null status becomes QUEUED and keeps the
        // caller's flag; only SILENT and BLOCKED force shouldNotify to false.
        shouldNotify = status == WhisperDeliveryStatus.SILENT || status == WhisperDeliveryStatus.BLOCKED ? false : shouldNotify;
        proofSha256 = normalizeProof(proofSha256);
        signatureJson = normalizeSignature(signatureJson);
        encryptionJson = normalizeEncryption(encryptionJson);
        createdAt = createdAt == null ? OffsetDateTime.now() : createdAt;
        createdTps = createdTps == null ? "" : createdTps.trim();
    }

    /**
     * Compatibility constructor for records that do not carry local
     * encryption metadata.
     */
    public WhisperItem(
            String id,
            WhisperItemType type,
            String from,
            String to,
            String subject,
            String body,
            String storageUri,
            long storageBytes,
            String space,
            WhisperDeliveryStatus status,
            boolean shouldNotify,
            String proofSha256,
            String signatureJson,
            OffsetDateTime createdAt,
            String createdTps
    ) {
        this(id, type, from, to, subject, body, storageUri, storageBytes, space, status,
                shouldNotify, proofSha256, signatureJson, "{}", createdAt, createdTps);
    }

    public WhisperItem(
            String id,
            WhisperItemType type,
            String from,
            String to,
            String subject,
            String body,
            String storageUri,
            String space,
            WhisperDeliveryStatus status,
            boolean shouldNotify,
            String proofSha256,
            String signatureJson,
            OffsetDateTime createdAt,
            String createdTps
    ) {
        this(id, type, from, to, subject, body, storageUri, 0L, space, status,
                shouldNotify, proofSha256, signatureJson, "{}", createdAt, createdTps);
    }

    public boolean inboxFor(String owner) {
        String normalized = SoftId.parse(owner).normalized();
        // Owner and recipient are both normalized, so the comparison is exact; blocked items stay
        // out of the inbox even when addressed to the owner.
        return normalized.equals(to) && status != WhisperDeliveryStatus.BLOCKED;
    }

    public boolean vaultFor(String owner) {
        String normalized = SoftId.parse(owner).normalized();
        return type == WhisperItemType.VAULT_ITEM && normalized.equals(from);
    }

    public boolean hasLocalEncryption() {
        // After construction encryptionJson is never blank, since normalizeEncryption turns blank
        // into "{}", so in practice this tests for metadata other than the empty object.
        return !encryptionJson.isBlank() && !"{}".equals(encryptionJson);
    }

    static String newId(WhisperItemType type) {
        // The prefix follows the type, e.g. a THREAD gets "thread_" plus the 32 hex digits of a
        // random UUID with dashes removed; types not listed get "whisper_".
        String prefix = type == WhisperItemType.THREAD ? "thread" : type == WhisperItemType.DROP ? "drop"
                : type == WhisperItemType.VAULT_ITEM ? "vault" : "whisper";
        return prefix + "_" + UUID.randomUUID().toString().replace("-", "");
    }

    private static String normalizeId(String value) {
        // A missing id is always generated with the "whisper_" prefix, whatever the item type; the
        // pattern then allows 1 to 128 letters, digits and "_.:-".
        String normalized = value == null || value.isBlank() ? newId(WhisperItemType.WHISPER) : value.trim();
        if (!normalized.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new WhisperException("Invalid Whisper item id: " + value);
        }
        return normalized;
    }

    private static String normalizeTo(String value) {
        String normalized = value == null ? "" : value.trim();
        // A blank recipient stays "" rather than being parsed as an identity.
        return normalized.isBlank() ? "" : SoftId.parse(normalized).normalized();
    }

    private static String normalizeText(String value, int max, String label) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.length() > max) {
            throw new WhisperException("Whisper " + label + " is too long.");
        }
        return normalized;
    }

    private static String normalizeProof(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // Empty means no proof; otherwise it must be exactly 64 hex characters after lowercasing,
        // so an uppercase SHA-256 hex string is accepted and stored lowercased.
        if (!normalized.isBlank() && !normalized.matches("[a-f0-9]{64}")) {
            throw new WhisperException("Whisper proofSha256 must be a 64 character hex digest.");
        }
        return normalized;
    }

    private static String normalizeSignature(String value) {
        String normalized = value == null || value.isBlank() ? "{}" : value.trim();
        // Only the outer braces are checked; the contents are not parsed as JSON.
        if (!(normalized.startsWith("{") && normalized.endsWith("}"))) {
            throw new WhisperException("Whisper signatureJson must be a JSON object.");
        }
        return normalized;
    }

    private static String normalizeEncryption(String value) {
        String normalized = value == null || value.isBlank() ? "{}" : value.trim();
        if (!(normalized.startsWith("{") && normalized.endsWith("}"))) {
            throw new WhisperException("Whisper encryptionJson must be a JSON object.");
        }
        return normalized;
    }
}
