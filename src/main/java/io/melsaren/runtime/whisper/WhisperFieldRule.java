/*
 * Holds one owner's rule for handling private deliveries from a given sender and of a given item
 * type, normalizing every field at construction so matching compares canonical strings. A blank
 * sender or type becomes the wildcard "*".
 */
package io.melsaren.runtime.whisper;

import io.melsaren.runtime.identity.SoftId;

import java.time.OffsetDateTime;
import java.util.Locale;
import java.util.UUID;

/**
 * User-authored field rule for private delivery.
 */
public record WhisperFieldRule(
        String id,
        String owner,
        String from,
        String type,
        WhisperFieldAction action,
        boolean shouldNotify,
        boolean requiresTickAuth,
        OffsetDateTime createdAt,
        String createdTps
) {
    public WhisperFieldRule {
        id = normalizeId(id);
        owner = SoftId.parse(owner).normalized();
        from = normalizeFrom(from);
        type = normalizeType(type);
        action = action == null ? WhisperFieldAction.ALLOW : action;
        // The action is defaulted first, so a null action becomes ALLOW and leaves both flags as
        // passed; REQUIRE_TICKAUTH always forces requiresTickAuth on, while SILENT and BLOCK
        // always force shouldNotify off, whatever the caller supplied.
        requiresTickAuth = requiresTickAuth || action == WhisperFieldAction.REQUIRE_TICKAUTH;
        shouldNotify = action == WhisperFieldAction.SILENT || action == WhisperFieldAction.BLOCK ? false : shouldNotify;
        createdAt = createdAt == null ? OffsetDateTime.now() : createdAt;
        createdTps = createdTps == null ? "" : createdTps.trim();
    }

    public boolean matches(String sender, WhisperItemType itemType) {
        String normalizedSender = SoftId.parse(sender).normalized();
        String normalizedType = itemType == null ? "" : itemType.code();
        // Both parts must match: "*" matches anything, otherwise the sender is normalized the same
        // way as from and the type is compared by its code, with a null type giving "" that only
        // "*" matches.
        return ("*".equals(from) || from.equals(normalizedSender))
                && ("*".equals(type) || type.equals(normalizedType));
    }

    static String newId() {
        return "field_" + UUID.randomUUID().toString().replace("-", "");
    }

    private static String normalizeId(String value) {
        String normalized = value == null || value.isBlank() ? newId() : value.trim();
        if (!normalized.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new WhisperException("Invalid Whisper field rule id: " + value);
        }
        return normalized;
    }

    private static String normalizeFrom(String value) {
        String normalized = value == null || value.isBlank() ? "*" : value.trim();
        return "*".equals(normalized) ? normalized : SoftId.parse(normalized).normalized();
    }

    private static String normalizeType(String value) {
        String normalized = value == null || value.isBlank() ? "*" : value.trim().toLowerCase(Locale.ROOT);
        // Accepts dotted lowercase segments that each start with a letter, e.g. "Photo.Share"
        // lowercases to "photo.share" and passes, while "2fa" throws.
        if (!"*".equals(normalized) && !normalized.matches("[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)*")) {
            throw new WhisperException("Invalid Whisper field type: " + value);
        }
        return normalized;
    }
}
