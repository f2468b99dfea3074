package io.melsaren.runtime.bridge;

/**
 * One bridge call from an app. Null text becomes "", and blank args are read as "{}".
 */
public record BridgeRequest(String id, String appId, String module, String action, String argsJson, String tps) {
    public BridgeRequest {
        id = normalize(id);
        appId = normalize(appId);
        module = normalize(module);
        action = normalize(action);
        argsJson = argsJson == null || argsJson.isBlank() ? "{}" : argsJson.trim();
        tps = normalize(tps);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
