package io.melsaren.runtime.packages;

import java.util.List;

/**
 * What a validated or installed package declares and how it was signed.
 */
public record JvlPackageInfo(
        String appId,
        String name,
        String version,
        String entry,
        String publisher,
        String minRuntime,
        List<String> permissions,
        JvlPackageIcon icon,
        String payloadSha256,
        String signatureAlg,
        String signaturePublisher,
        String signatureKeySha256) {

    public boolean developmentSignature() {
        return "JVL-DEV-SHA256".equals(signatureAlg);
    }
}
