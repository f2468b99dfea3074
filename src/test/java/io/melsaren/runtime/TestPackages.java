/*
 * Test builder for signed package archives. A test creates a notes package, adjusts the public
 * fields (files, key, publisher, entry, forged digest or signed text), and then calls write().
 * write() assembles the manifest and files, computes the payload digest with the validator's own
 * method and signs it. It then zips everything, so tests exercise the real verification path or
 * break exactly one part of it.
 */
package io.melsaren.runtime;

import io.melsaren.runtime.packages.JvlPackageValidator;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds .jvlpkg packages for tests: a notes app signed with Ed25519 by default.
 */
public final class TestPackages {
    /**
     * One key pair is shared by all builders, so separately built versions of an app verify as the
     * same signer unless a test swaps in newKey().
     */
    public static final KeyPair KEY = newKey();

    /**
     * Insertion order is kept, so the zip entries come out in a fixed order after the manifest.
     */
    public final Map<String, String> files = new LinkedHashMap<>();
    public String appId;
    public String version;
    public String publisher = "~acme";
    public KeyPair key = KEY;
    public boolean developmentSigned;
    /** When set, written as the signature's payloadSha256 instead of the real digest. */
    public String payloadSha256;
    /** When set, used as the signed text instead of the real signing payload. */
    public String signedText;
    public String entry = "app/index.html";
    public String permissionsArray = "[\"storage.local\",\"storage.secure\"]";

    private TestPackages(String appId, String version) {
        this.appId = appId;
        this.version = version;
        // The permissions file also declares "network", which the default manifest permissions
        // array does not list.
        files.put("permissions.json", "{\"permissions\":[{\"name\":\"storage.local\",\"reason\":\"Keeps notes\"},"
                + "{\"name\":\"storage.secure\",\"reason\":\"Keeps secrets\"},{\"name\":\"network\",\"reason\":\"Syncs notes\"}]}");
        files.put("law.json", "{\"id\":\"law.notes\",\"version\":\"1\",\"title\":\"Notes law\"}");
        files.put("openlogs.policy.json", "{\"events\":[]}");
        files.put("app/index.html", "<html><body>Notes " + version + "</body></html>");
        files.put("meta/icon.visig.json", "{\"token\":\"acme.notes\",\"mode\":\"compact\",\"version\":\"v1\"}");
    }

    public static TestPackages notes(String appId, String version) {
        return new TestPackages(appId, version);
    }

    /** The manifest from the fields above, unless files holds one already. */
    public String manifest() {
        // A test can replace the whole manifest by putting manifest.json into files. Otherwise it
        // is rebuilt from the current field values each time this is called.
        return files.getOrDefault("manifest.json", "{\"id\":\"" + appId + "\",\"name\":\"Notes\",\"version\":\"" + version
                + "\",\"runtime\":\"melsaren\",\"entry\":\"" + entry + "\",\"minRuntime\":\"0.1.0\",\"softId\":\"" + publisher
                + "\",\"law\":\"law.json\",\"signature\":\"signature.jws\",\"icon\":\"meta/icon.visig.json\",\"permissions\":"
                + permissionsArray + "}");
    }

    public Path write(Path dir) throws IOException, GeneralSecurityException {
        // The manifest goes in first. A manifest.json in files overwrites that same entry with the
        // same text.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("manifest.json", manifest().getBytes(StandardCharsets.UTF_8));
        files.forEach((name, text) -> entries.put(name, text.getBytes(StandardCharsets.UTF_8)));
        // The digest covers the manifest and files only, because signature.jws is added afterwards
        // and is not part of what it hashes.
        String digest = payloadSha256 != null ? payloadSha256 : JvlPackageValidator.payloadSha256(entries);
        entries.put("signature.jws", signature(digest).getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(dir);
        // The nanoTime suffix lets the same app and version be written twice without one file
        // replacing the other.
        Path file = dir.resolve(appId + "-" + version + "-" + System.nanoTime() + ".jvlpkg");
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return file;
    }

    private String signature(String digest) throws GeneralSecurityException {
        // A development signature carries the digest but no cryptographic signature, so it only
        // passes where the runtime allows such packages.
        if (developmentSigned) {
            return "{\"alg\":\"JVL-DEV-SHA256\",\"publisher\":\"" + publisher + "\",\"payloadSha256\":\"" + digest + "\"}";
        }
        // getEncoded gives the X.509 SubjectPublicKeyInfo encoding. keySha256 is the hex SHA-256
        // of those bytes, and the same bytes are embedded as Base64.
        byte[] publicKey = key.getPublic().getEncoded();
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key.getPrivate());
        // Signing the validator's own payload text makes an honest package verify. Setting
        // signedText yields a well-formed signature over the wrong text.
        String text = signedText != null ? signedText : JvlPackageValidator.publisherSigningPayload(appId, version, publisher, digest);
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return "{\"alg\":\"JVL-SOFTID-ED25519\",\"publisher\":\"" + publisher + "\",\"payloadSha256\":\"" + digest
                + "\",\"keySha256\":\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(publicKey))
                + "\",\"publicKeyBase64\":\"" + Base64.getEncoder().encodeToString(publicKey)
                + "\",\"signatureBase64\":\"" + Base64.getEncoder().encodeToString(signer.sign()) + "\"}";
    }

    public static KeyPair newKey() {
        try {
            return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (GeneralSecurityException e) {
            // The checked exception is wrapped because the static KEY initializer cannot throw it.
            throw new IllegalStateException(e);
        }
    }
}
