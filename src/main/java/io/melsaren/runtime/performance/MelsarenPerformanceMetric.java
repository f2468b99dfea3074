/*
 * Holds one performance measurement with its target and a status of PASS, FAIL or PENDING, set by
 * three factory methods or passed directly to the constructor. The compact constructor trims every
 * text field and turns null text into empty strings. It sets a null status to PENDING and rejects
 * a blank name or an id that does not match the lowercase dotted pattern. passed() is true only
 * for PASS, so both PENDING and FAIL read as not passed.
 */
package io.melsaren.runtime.performance;

public record MelsarenPerformanceMetric(
        String id,
        String name,
        MelsarenPerformanceStatus status,
        long actual,
        long target,
        String unit,
        String evidence,
        String command,
        String notes) {

    /**
     * Because the component parameters are reassigned here, the stored fields hold the normalized
     * values, and unit, evidence, command and notes may be empty but never null.
     */
    public MelsarenPerformanceMetric {
        id = normalizeId(id);
        name = requireText(name, "name");
        status = status == null ? MelsarenPerformanceStatus.PENDING : status;
        unit = normalize(unit);
        evidence = normalize(evidence);
        command = normalize(command);
        notes = normalize(notes);
    }

    public boolean passed() {
        return status == MelsarenPerformanceStatus.PASS;
    }

    public static MelsarenPerformanceMetric passOrFail(
            String id,
            String name,
            long actual,
            long target,
            String unit,
            String evidence,
            String command,
            String notes) {
        // Lower is better: an actual of 120 against a target of 150 gives PASS, 150 against 150
        // also passes, and 151 fails.
        return new MelsarenPerformanceMetric(
                id,
                name,
                actual <= target ? MelsarenPerformanceStatus.PASS : MelsarenPerformanceStatus.FAIL,
                actual,
                target,
                unit,
                evidence,
                command,
                notes);
    }

    /**
     * For on/off checks, actual and target are both 1 with unit "enabled", so the numbers record
     * no real measurement.
     */
    public static MelsarenPerformanceMetric pass(String id, String name, String evidence, String command, String notes) {
        return new MelsarenPerformanceMetric(
                id,
                name,
                MelsarenPerformanceStatus.PASS,
                1,
                1,
                "enabled",
                evidence,
                command,
                notes);
    }

    public static MelsarenPerformanceMetric pending(
            String id,
            String name,
            long target,
            String unit,
            String evidence,
            String command,
            String notes) {
        // An actual of -1 marks that nothing has been measured yet, and the status stays PENDING
        // whatever the target is.
        return new MelsarenPerformanceMetric(
                id,
                name,
                MelsarenPerformanceStatus.PENDING,
                -1,
                target,
                unit,
                evidence,
                command,
                notes);
    }

    private static String normalizeId(String value) {
        String normalized = requireText(value, "id");
        // The id must be lowercase letters and digits in groups joined by a single '.', '_' or
        // '-'. For example, "startup.cold-ms" passes, while "Startup" and "a..b" throw.
        if (!normalized.matches("[a-z0-9]+(?:[._-][a-z0-9]+)*")) {
            throw new IllegalArgumentException("Invalid performance metric id: " + value);
        }
        return normalized;
    }

    private static String requireText(String value, String field) {
        String normalized = normalize(value);
        if (normalized.isBlank()) {
            throw new IllegalArgumentException("Missing performance metric " + field);
        }
        return normalized;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
