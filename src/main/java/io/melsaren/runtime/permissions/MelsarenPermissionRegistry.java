package io.melsaren.runtime.permissions;

import java.util.Map;

/**
 * The runtime's permissions are its bridge modules. Any other well-formed name is taken as
 * SENSITIVE, so a package must explain it.
 */
public final class MelsarenPermissionRegistry {
    private static final Map<String, MelsarenPermissionRisk> RISKS = Map.of(
            "storage.local", MelsarenPermissionRisk.LOW,
            "storage.secure", MelsarenPermissionRisk.LOW,
            "clipboard.write", MelsarenPermissionRisk.LOW,
            "clipboard.read", MelsarenPermissionRisk.SENSITIVE,
            "network", MelsarenPermissionRisk.SENSITIVE,
            "files.read", MelsarenPermissionRisk.SENSITIVE,
            "files.write", MelsarenPermissionRisk.DANGEROUS);

    private MelsarenPermissionRegistry() {
    }

    public static MelsarenPermissionDefinition describe(String name) {
        String normalized = name == null ? "" : name.trim();
        if (!normalized.matches("[a-z][a-z0-9]*(\\.[a-z][a-z0-9]*)*")) {
            throw new IllegalArgumentException("Invalid permission name: " + name);
        }
        return new MelsarenPermissionDefinition(normalized, RISKS.getOrDefault(normalized, MelsarenPermissionRisk.SENSITIVE));
    }
}
