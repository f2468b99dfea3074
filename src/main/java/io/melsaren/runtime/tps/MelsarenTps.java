package io.melsaren.runtime.tps;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Time-point stamps: "tps:" and the UTC instant, so one instant always gives one stamp whatever
 * offset its timestamp was written with.
 */
public final class MelsarenTps {
    private MelsarenTps() {
    }

    public static String now() {
        return stamp(Instant.now());
    }

    /**
     * A non-blank tps is kept, trimmed; a blank one is derived from the ISO-8601 timestamp.
     */
    public static String resolve(String tps, String isoTimestamp) {
        if (tps != null && !tps.isBlank()) {
            return tps.trim();
        }
        String timestamp = isoTimestamp == null ? "" : isoTimestamp.trim();
        return stamp(OffsetDateTime.parse(timestamp, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant());
    }

    private static String stamp(Instant instant) {
        return "tps:" + DateTimeFormatter.ISO_INSTANT.format(instant);
    }
}
