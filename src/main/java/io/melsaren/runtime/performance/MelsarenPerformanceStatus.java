package io.melsaren.runtime.performance;

public enum MelsarenPerformanceStatus {
    PASS,
    FAIL,
    PENDING
}
