/*
 * Checks the three ways MelsarenPerformanceMetric builds a result: passOrFail compares an actual
 * value with a limit, pending carries no measurement, and pass always passes. It also checks that
 * malformed metric ids are rejected.
 */
package io.melsaren.runtime.performance;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class MelsarenPerformanceMetricTest {
    @Test
    public void buildsPassFailAndPendingResults() {
        MelsarenPerformanceMetric pass = MelsarenPerformanceMetric.passOrFail("startup.cold-ms", "Cold start", 120, 120, "ms", "", "", "");
        // The actual value is 121 against a limit of 120, so it fails, while 120 against 120
        // passed on the line above: the limit itself still passes.
        MelsarenPerformanceMetric fail = MelsarenPerformanceMetric.passOrFail("startup.cold-ms", "Cold start", 121, 120, "ms", "", "", "");
        MelsarenPerformanceMetric pending = MelsarenPerformanceMetric.pending("install.p95_ms", "Install", 500, "ms", null, null, null);
        assertTrue(pass.passed());
        assertEquals(MelsarenPerformanceStatus.FAIL, fail.status());
        assertFalse(fail.passed());
        assertEquals(MelsarenPerformanceStatus.PENDING, pending.status());
        // The pending factory takes no actual value, and the metric then reports -1.
        assertEquals(-1, pending.actual());
        assertTrue(MelsarenPerformanceMetric.pass("webview.debug-off", "Debugging off", "", "", "").passed());
    }

    @Test
    public void rejectsBadIds() {
        // Each id must be rejected: one with an upper-case letter, one with an empty segment
        // between dots, one with a leading hyphen, and one that is blank. The id also serves as
        // the assertion message, so a failure names the id.
        for (String id : List.of("Startup", "a..b", "-a", " ")) {
            assertThrows(id, IllegalArgumentException.class,
                    () -> MelsarenPerformanceMetric.passOrFail(id, "Cold start", 1, 2, "ms", "", "", ""));
        }
    }
}
