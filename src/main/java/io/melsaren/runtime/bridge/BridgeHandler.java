package io.melsaren.runtime.bridge;

/**
 * Serves the bridge calls of one module; the host dispatches each request to its module's handler.
 */
public interface BridgeHandler {
    BridgeResponse handle(BridgeRequest request);
}
