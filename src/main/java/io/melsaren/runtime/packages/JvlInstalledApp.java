package io.melsaren.runtime.packages;

import java.nio.file.Path;

public record JvlInstalledApp(JvlPackageInfo packageInfo, Path installRoot) {
    public String appId() {
        return packageInfo.appId();
    }

    public String version() {
        return packageInfo.version();
    }
}
