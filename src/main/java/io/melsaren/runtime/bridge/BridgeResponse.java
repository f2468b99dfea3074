package io.melsaren.runtime.bridge;

import io.melsaren.runtime.storage.MelsarenStorageJson;

/**
 * A bridge reply: ok with a JSON result, or an error with a code and a message.
 */
public record BridgeResponse(String id, boolean ok, String resultJson, String errorCode, String errorMessage) {
    public static BridgeResponse ok(String id, String resultJson) {
        return new BridgeResponse(id, true, resultJson == null || resultJson.isBlank() ? "{}" : resultJson, "", "");
    }

    public static BridgeResponse error(String id, String code, String message) {
        return new BridgeResponse(id, false, "", code, message);
    }

    /**
     * One line of JSON, as the host hands it back to the app.
     */
    public String toJson() {
        String head = "{\"id\":\"" + MelsarenStorageJson.escape(id) + "\",\"ok\":" + ok;
        return ok
                ? head + ",\"result\":" + resultJson + "}"
                : head + ",\"error\":{\"code\":\"" + MelsarenStorageJson.escape(errorCode)
                        + "\",\"message\":\"" + MelsarenStorageJson.escape(errorMessage) + "\"}}";
    }
}
