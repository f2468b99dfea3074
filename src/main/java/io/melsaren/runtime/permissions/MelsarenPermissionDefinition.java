package io.melsaren.runtime.permissions;

public record MelsarenPermissionDefinition(String name, MelsarenPermissionRisk risk) {
    public boolean requiresClearExplanation() {
        return risk.requiresClearExplanation();
    }
}
