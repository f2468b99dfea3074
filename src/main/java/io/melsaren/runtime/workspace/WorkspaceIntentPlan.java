package io.melsaren.runtime.workspace;

/**
 * What a workspace command maps to: the intent, the app that serves it and its IDEL text.
 */
public record WorkspaceIntentPlan(
        String raw,
        String intent,
        String appId,
        String title,
        String idel,
        WorkspaceOpenMode openMode,
        boolean requiresConfirmation,
        boolean dangerous,
        String tps) {
}
