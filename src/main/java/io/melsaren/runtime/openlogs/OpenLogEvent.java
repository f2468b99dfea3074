package io.melsaren.runtime.openlogs;

import io.melsaren.runtime.storage.MelsarenStorageJson;
import io.melsaren.runtime.tps.MelsarenTps;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

/**
 * One open-log event, written as one JSON line with the names MelsarenSystemDatabase reads.
 */
public record OpenLogEvent(
        String id,
        String type,
        String appId,
        String permission,
        String tps,
        String actor,
        String result,
        String detailsJson,
        String createdAt) {

    /**
     * Gives the event a unique id, the current time and its tps, derived from that time when blank.
     */
    public static OpenLogEvent create(String type, String appId, String permission, String tps, String actor, String result, String detailsJson) {
        String createdAt = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now());
        return new OpenLogEvent(
                "log_" + UUID.randomUUID().toString().replace("-", ""),
                normalize(type),
                normalize(appId),
                normalize(permission),
                MelsarenTps.resolve(tps, createdAt),
                normalize(actor),
                normalize(result),
                detailsJson == null || detailsJson.isBlank() ? "{}" : detailsJson.trim(),
                createdAt);
    }

    /**
     * Builds a details object from key and value pairs; a null value is written as "".
     */
    public static String jsonDetails(String... keyValues) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (i > 0) {
                out.append(',');
            }
            out.append('"').append(MelsarenStorageJson.escape(keyValues[i])).append("\":\"")
                    .append(MelsarenStorageJson.escape(keyValues[i + 1])).append('"');
        }
        return out.append('}').toString();
    }

    public String toJsonLine() {
        return "{\"id\":\"" + MelsarenStorageJson.escape(id) + "\""
                + ",\"type\":\"" + MelsarenStorageJson.escape(type) + "\""
                + ",\"appId\":\"" + MelsarenStorageJson.escape(appId) + "\""
                + ",\"permission\":\"" + MelsarenStorageJson.escape(permission) + "\""
                + ",\"tps\":\"" + MelsarenStorageJson.escape(tps) + "\""
                + ",\"actor\":\"" + MelsarenStorageJson.escape(actor) + "\""
                + ",\"result\":\"" + MelsarenStorageJson.escape(result) + "\""
                + ",\"details\":" + detailsJson
                + ",\"createdAt\":\"" + MelsarenStorageJson.escape(createdAt) + "\"}";
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
