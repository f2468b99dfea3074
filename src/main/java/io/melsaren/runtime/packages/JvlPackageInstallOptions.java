package io.melsaren.runtime.packages;

/**
 * force replaces an installed version; developerMode accepts a development signature.
 */
public record JvlPackageInstallOptions(boolean force, boolean developerMode, String tps) {
    public JvlPackageInstallOptions {
        tps = tps == null ? "" : tps.trim();
    }

    public static JvlPackageInstallOptions defaults() {
        return new JvlPackageInstallOptions(false, false, "");
    }

    public static JvlPackageInstallOptions forced() {
        return defaults().withForce(true);
    }

    public JvlPackageInstallOptions withForce(boolean value) {
        return new JvlPackageInstallOptions(value, developerMode, tps);
    }
}
