/*
 * Loads an app that is already unpacked under an install root and rechecks it before it is used at
 * run time. It requires five metadata files and reads the manifest, permissions, law and signature
 * text. It checks each field against format rules and cross-file rules, then rehashes every
 * regular file under the root through the validator's signature check. Only when all checks pass
 * does it return the package info paired with the absolute, normalized root; any failure surfaces
 * as a JvlPackageException instead of a partial result.
 */
package io.melsaren.runtime.packages;

import io.melsaren.runtime.identity.SoftId;
import io.melsaren.runtime.permissions.MelsarenPermissionDefinition;
import io.melsaren.runtime.permissions.MelsarenPermissionRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class JvlInstalledAppRepository {
    private JvlInstalledAppRepository() {
    }

    /**
     * All five files are checked for existence before any is read, so a missing
     * openlogs.policy.json is reported even though this method never parses its content.
     */
    public static JvlInstalledApp load(Path installRoot) {
        // Normalizing once here matters because later containment checks compare normalized
        // resolved paths against this root with startsWith; a root such as /a/./b would make every
        // such test fail.
        Path root = installRoot.toAbsolutePath().normalize();
        requireFile(root.resolve("manifest.json"), "manifest.json");
        requireFile(root.resolve("permissions.json"), "permissions.json");
        requireFile(root.resolve("law.json"), "law.json");
        requireFile(root.resolve("openlogs.policy.json"), "openlogs.policy.json");
        requireFile(root.resolve("signature.jws"), "signature.jws");

        String manifest = read(root.resolve("manifest.json"));
        String permissionsJson = read(root.resolve("permissions.json"));
        String law = read(root.resolve("law.json"));
        String signature = read(root.resolve("signature.jws"));

        String appId = JvlJson.requiredString(manifest, "id", "manifest.json");
        String name = JvlJson.requiredString(manifest, "name", "manifest.json");
        String version = JvlJson.requiredString(manifest, "version", "manifest.json");
        String runtime = JvlJson.requiredString(manifest, "runtime", "manifest.json");
        String entry = JvlPackageValidator.normalizeAppEntry(JvlJson.requiredString(manifest, "entry", "manifest.json"));
        String minRuntime = JvlJson.requiredString(manifest, "minRuntime", "manifest.json");
        // The publisher is read from the manifest's softId key and must later equal the publisher
        // named in signature.jws.
        String publisher = JvlJson.requiredString(manifest, "softId", "manifest.json author");
        List<String> permissions = JvlJson.stringArray(manifest, "permissions");
        JvlPackageIcon icon = loadIcon(root, JvlJson.string(manifest, "icon"));
        String signatureAlg = JvlJson.requiredString(signature, "alg", "signature.jws");
        String signaturePublisher = JvlJson.requiredString(signature, "publisher", "signature.jws");
        String signaturePayloadSha256 = JvlJson.requiredString(signature, "payloadSha256", "signature.jws");
        // Unlike the other signature fields, keySha256 is read without the required check; the
        // installer treats a blank stored key as matching any candidate key.
        String signatureKeySha256 = JvlJson.string(signature, "keySha256");

        if (!"melsaren".equals(runtime)) {
            throw new JvlPackageException("manifest.json runtime must be 'melsaren', got: " + runtime);
        }
        JvlPackageValidator.requireVersion(minRuntime);
        JvlPackageValidator.requireRuntimeCompatible(minRuntime);
        // App ids need at least two dot-separated segments, each starting with a letter:
        // "com.example" and "org.my_app-2" pass, while "example" and "com.2app" fail.
        if (!appId.matches("[A-Za-z][A-Za-z0-9_-]*(\\.[A-Za-z][A-Za-z0-9_-]*)+")) {
            throw new JvlPackageException("Invalid Melsaren app id: " + appId);
        }
        if (!SoftId.isValid(publisher)) {
            throw new JvlPackageException("SoftID must look like ~developer, got: " + publisher);
        }
        if (!SoftId.isValid(signaturePublisher)) {
            throw new JvlPackageException("signature.jws publisher must look like ~developer, got: " + signaturePublisher);
        }
        // Both SoftIDs were validated on their own above, so this equality check only ever
        // compares well-formed values.
        if (!publisher.equals(signaturePublisher)) {
            throw new JvlPackageException("signature.jws publisher must match manifest author SoftID: " + publisher);
        }
        if (permissions.isEmpty()) {
            throw new JvlPackageException("manifest.json must declare at least one Melsaren permission");
        }
        // The content of law.json is only checked for the presence of id, version and title; the
        // values are discarded.
        JvlJson.requiredString(law, "id", "law.json");
        JvlJson.requiredString(law, "version", "law.json");
        JvlJson.requiredString(law, "title", "law.json");
        validatePermissionDetails(permissions, permissionsJson);
        // The entry must still resolve inside the root after normalization, so an entry like ../x
        // is rejected here even if that file exists.
        requireContainedFile(root, entry);
        // The installed files must still hash to the signed payload, and an Ed25519 signature must
        // still verify, as at install.
        JvlPackageValidator.validateSignature(installedEntries(root), signature, appId, version);

        // List.copyOf gives the returned info an immutable list that is independent of the parsed
        // one.
        return new JvlInstalledApp(
                new JvlPackageInfo(appId, name, version, entry, publisher, minRuntime, List.copyOf(permissions), icon,
                        signaturePayloadSha256, signatureAlg, signaturePublisher, signatureKeySha256),
                root
        );
    }

    /**
     * For store /s, app a.b and version 1.0, this resolves to /s/apps/a.b/1.0, the same layout the
     * installer writes.
     */
    public static JvlInstalledApp load(Path store, String appId, String version) {
        return load(store.toAbsolutePath().normalize().resolve("apps").resolve(appId).resolve(version));
    }

    /**
     * A null or blank icon path falls back to meta/icon.visig.json when that file exists, and
     * otherwise returns null, so the package has no icon; an explicitly named icon that is absent
     * throws instead.
     */
    private static JvlPackageIcon loadIcon(Path root, String requestedPath) {
        String path = requestedPath == null ? "" : requestedPath.trim();
        if (path.isBlank()) {
            if (!Files.isRegularFile(root.resolve("meta/icon.visig.json"))) {
                return null;
            }
            path = "meta/icon.visig.json";
        }
        String normalized = JvlPackageValidator.normalizeZipEntry(path);
        // After zip-style normalization the path must sit under meta/ and end in .visig.json, e.g.
        // meta/logo.visig.json.
        if (!normalized.startsWith("meta/") || !normalized.endsWith(".visig.json")) {
            throw new JvlPackageException("Package icon must be a VISIG metadata file under meta/: " + path);
        }
        Path icon = root.resolve(normalized).normalize();
        // The startsWith check rejects a resolved icon path that escapes the install root.
        if (!icon.startsWith(root) || !Files.isRegularFile(icon)) {
            throw new JvlPackageException("Installed app icon is missing: " + normalized);
        }
        String iconJson = read(icon);
        String token = JvlJson.requiredString(iconJson, "token", normalized);
        // The token starts with a letter or tilde, followed by dot-separated segments, e.g.
        // "~dev.icons.app".
        if (!token.matches("[A-Za-z~][A-Za-z0-9_~-]*(\\.[A-Za-z0-9_~-]+)*")) {
            throw new JvlPackageException("Invalid VISIG icon token in " + normalized + ": " + token);
        }
        String mode = JvlJson.string(iconJson, "mode");
        // Mode and version are optional: a blank value passes; otherwise mode must be compact or
        // expanded, in any letter case.
        if (!mode.isBlank() && !"compact".equalsIgnoreCase(mode) && !"expanded".equalsIgnoreCase(mode)) {
            throw new JvlPackageException("VISIG icon mode must be compact or expanded in " + normalized);
        }
        String version = JvlJson.string(iconJson, "version");
        // For example, "v1.2" and "2_0-beta" are accepted, and "-1" is rejected.
        if (!version.isBlank() && !version.matches("v?[A-Za-z0-9][A-Za-z0-9_.-]*")) {
            throw new JvlPackageException("Invalid VISIG icon version in " + normalized + ": " + version);
        }
        return new JvlPackageIcon(normalized, token, mode, version);
    }

    private static void requireFile(Path path, String label) {
        if (!Files.isRegularFile(path)) {
            throw new JvlPackageException("Installed app is missing " + label + ": " + path);
        }
    }

    private static void requireContainedFile(Path root, String entry) {
        Path path = root.resolve(entry).normalize();
        if (!path.startsWith(root) || !Files.isRegularFile(path)) {
            throw new JvlPackageException("Installed app entry is missing: " + entry);
        }
    }

    /**
     * Each declared permission must be lower-case and dotted and have an entry in
     * permissions.json. When the registry marks it as needing a clear explanation, it must also
     * carry a non-blank reason.
     */
    private static void validatePermissionDetails(List<String> declared, String permissionsJson) {
        Set<String> permissionDetails = JvlPackageValidator.permissionNames(permissionsJson);
        for (String permission : declared) {
            // "camera.read" passes; "Camera" and "camera..read" fail.
            if (!permission.matches("[a-z][a-z0-9]*(\\.[a-z][a-z0-9]*)*")) {
                throw new JvlPackageException("Invalid permission name: " + permission);
            }
            if (!permissionDetails.contains(permission)) {
                throw new JvlPackageException("permissions.json is missing details for permission: " + permission);
            }
            MelsarenPermissionDefinition definition = MelsarenPermissionRegistry.describe(permission);
            if (definition.requiresClearExplanation() && permissionReason(permissionsJson, permission).isBlank()) {
                throw new JvlPackageException("permissions.json must explain permission: " + permission);
            }
        }
    }

    /**
     * Scans brace-delimited chunks with a non-greedy match, so each chunk runs from a { to the
     * next }. The first chunk whose name equals the permission supplies the reason; if none
     * matches, the result is "".
     */
    private static String permissionReason(String permissions, String permission) {
        Matcher object = Pattern.compile("\\{(.*?)\\}", Pattern.DOTALL).matcher(permissions == null ? "" : permissions);
        while (object.find()) {
            String body = object.group(1);
            if (permission.equals(jsonString(body, "name"))) {
                return jsonString(body, "reason");
            }
        }
        return "";
    }

    /**
     * Matches "key": "value", allowing escaped characters in the value, then unescapes \", \\, \n,
     * \r and \t and trims; an absent key yields "".
     */
    private static String jsonString(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"")
                .matcher(json == null ? "" : json);
        return matcher.find() ? matcher.group(1).replace("\\\"", "\"").replace("\\\\", "\\").replace("\\n", "\n").replace("\\r", "\r").replace("\\t", "\t").trim() : "";
    }

    /**
     * Keys are root-relative paths with forward slashes, e.g. meta\icon.visig.json becomes
     * meta/icon.visig.json. The map holds every regular file under the root, including
     * signature.jws itself, and LinkedHashMap keeps walk order.
     */
    private static Map<String, byte[]> installedEntries(Path root) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (Stream<Path> files = Files.walk(root)) {
            // The stream is adapted to an Iterable so that Files.readAllBytes, which throws
            // IOException, can be called in a plain loop and caught below.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                entries.put(root.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
        } catch (IOException e) {
            throw new JvlPackageException("Could not read " + root + ": " + e.getMessage(), e);
        }
        return entries;
    }

    /**
     * Wrapping IO failures in JvlPackageException lets callers handle a single exception type for
     * all load errors.
     */
    private static String read(Path path) {
        try {
            return Files.readString(path);
        } catch (IOException e) {
            throw new JvlPackageException("Could not read " + path + ": " + e.getMessage(), e);
        }
    }
}
