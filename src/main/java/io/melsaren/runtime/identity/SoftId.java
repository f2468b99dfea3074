package io.melsaren.runtime.identity;

import java.util.Locale;

/**
 * A SoftID: "~" and a dotted name, such as "~acme" or "~dev.team".
 */
public record SoftId(String value) {
    private static final String PATTERN = "~[A-Za-z0-9][A-Za-z0-9_-]*(\\.[A-Za-z0-9][A-Za-z0-9_-]*)*";

    public static boolean isValid(String value) {
        return value != null && value.trim().length() <= 128 && value.trim().matches(PATTERN);
    }

    public static SoftId parse(String value) {
        if (!isValid(value)) {
            throw new IllegalArgumentException("SoftID must look like ~developer, got: " + value);
        }
        return new SoftId(value.trim());
    }

    public String normalized() {
        return value.trim().toLowerCase(Locale.ROOT);
    }
}
