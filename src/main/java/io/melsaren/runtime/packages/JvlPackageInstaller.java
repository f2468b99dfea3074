/*
 * Installs a package file into a store and records the install. It validates the package, derives
 * apps/<appId>/<version> under the store, enforces signing rules against every installed version
 * of the same app, and refuses to overwrite unless force is set. It then unpacks the archive and
 * appends a line to registry.jsonl. Next it writes signature, install and any sideload-warning
 * events to openlogs.jsonl, and finally resyncs the system database from the store.
 */
package io.melsaren.runtime.packages;

import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;
import io.melsaren.runtime.storage.MelsarenSystemDatabase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class JvlPackageInstaller {
    private JvlPackageInstaller() {
    }

    /**
     * A null options argument falls back to defaults, so every later read of options works on a
     * non-null value.
     */
    public static JvlPackageInstallation install(Path packageFile, Path store, JvlPackageInstallOptions options) {
        JvlPackageInstallOptions safeOptions = options == null ? JvlPackageInstallOptions.defaults() : options;
        JvlPackageInfo info = JvlPackageValidator.validate(packageFile);
        Path normalizedStore = store.toAbsolutePath().normalize();
        Path appsRoot = normalizedStore.resolve("apps").normalize();
        // Normalizing and then checking startsWith rejects ids such as "..": apps/../x would
        // resolve to store/x, outside apps.
        Path installRoot = appsRoot.resolve(info.appId()).resolve(info.version()).normalize();
        if (!installRoot.startsWith(appsRoot)) {
            throw new JvlPackageException("Invalid install target for app id: " + info.appId());
        }
        // Security checks and warnings run before anything on disk changes, so a rejected package
        // leaves any existing install untouched.
        validateInstallSecurity(info, appsRoot, safeOptions);
        List<String> warnings = installWarnings(info, safeOptions);
        if (Files.exists(installRoot) && !safeOptions.force()) {
            throw new JvlPackageException("App version is already installed: " + installRoot + " (use force to replace it)");
        }
        // With force, the old tree for this exact version is deleted before unpacking, so files
        // absent from the new package do not linger among the installed files.
        if (Files.exists(installRoot)) {
            JvlPackageManager.deleteTree(installRoot);
        }

        unzip(packageFile, installRoot);
        Path registry = normalizedStore.resolve("registry.jsonl");
        Path openLogs = normalizedStore.resolve("openlogs.jsonl");
        OpenLogWriter logWriter = OpenLogWriter.to(openLogs);
        appendJsonLine(registry, registryEvent(info, installRoot, safeOptions.tps()));
        logWriter.append(OpenLogEvent.create(
                "package.signature.verified",
                info.appId(),
                "",
                safeOptions.tps(),
                info.publisher(),
                "verified",
                OpenLogEvent.jsonDetails(
                        "version", info.version(),
                        "packageFile", packageFile.toString(),
                        "signatureAlg", info.signatureAlg(),
                        "payloadSha256", info.payloadSha256(),
                        "developerMode", Boolean.toString(safeOptions.developerMode())
                )
        ));
        logWriter.append(OpenLogEvent.create(
                "app.installed",
                info.appId(),
                "",
                safeOptions.tps(),
                "",
                "installed",
                OpenLogEvent.jsonDetails(
                        "version", info.version(),
                        "installPath", installRoot.toString(),
                        "signatureAlg", info.signatureAlg(),
                        "payloadSha256", info.payloadSha256(),
                        "developerMode", Boolean.toString(safeOptions.developerMode())
                )
        ));
        // Each warning becomes its own event; installWarnings produces at most one.
        for (String warning : warnings) {
            logWriter.append(OpenLogEvent.create(
                    "package.sideload.warning",
                    info.appId(),
                    "",
                    safeOptions.tps(),
                    info.publisher(),
                    "warning",
                    OpenLogEvent.jsonDetails("version", info.version(), "warning", warning)
            ));
        }
        // The database is refreshed from the store only after the files, registry line and log
        // events are all written.
        MelsarenSystemDatabase.at(normalizedStore).syncFromStore();
        return new JvlPackageInstallation(info, installRoot, registry, openLogs, warnings);
    }

    /**
     * Development signatures need developer mode. For updates, every version directory already
     * under apps/<appId> is reloaded and reverified through JvlInstalledAppRepository, and its
     * signature publisher and key hash must match the candidate's. When the app directory does not
     * exist, no further checks apply.
     */
    private static void validateInstallSecurity(
            JvlPackageInfo candidate,
            Path appsRoot,
            JvlPackageInstallOptions options
    ) {
        if (candidate.developmentSignature() && !options.developerMode()) {
            throw new JvlPackageException("Package uses a development signature. Re-run with developer mode to sideload: "
                    + candidate.appId() + " " + candidate.version());
        }
        Path appRoot = appsRoot.resolve(candidate.appId()).normalize();
        if (!Files.isDirectory(appRoot) || !appRoot.startsWith(appsRoot)) {
            return;
        }
        try (Stream<Path> versions = Files.list(appRoot)) {
            for (Path versionRoot : (Iterable<Path>) versions.filter(Files::isDirectory)::iterator) {
                // A version directory that fails to load throws here, so a damaged existing
                // install blocks installing any other version of the app.
                JvlInstalledApp existing = JvlInstalledAppRepository.load(versionRoot);
                JvlPackageInfo original = existing.packageInfo();
                if (!original.signaturePublisher().equals(candidate.signaturePublisher())) {
                    throw new JvlPackageException("Update signature publisher mismatch for "
                            + candidate.appId()
                            + ": installed "
                            + original.signaturePublisher()
                            + ", package "
                            + candidate.signaturePublisher());
                }
                if (!sameKeyWhenPresent(original.signatureKeySha256(), candidate.signatureKeySha256())) {
                    throw new JvlPackageException("Update signing key mismatch for " + candidate.appId());
                }
            }
        } catch (IOException e) {
            throw new JvlPackageException("Could not inspect installed app signatures: " + e.getMessage(), e);
        }
    }

    /**
     * Returns true whenever the installed key hash is blank, whatever the candidate carries;
     * otherwise the trimmed values must be equal. For example, "abc" vs " abc " gives true, and
     * "abc" vs null gives false.
     */
    private static boolean sameKeyWhenPresent(String existing, String candidate) {
        String left = existing == null ? "" : existing.trim();
        String right = candidate == null ? "" : candidate.trim();
        return left.isBlank() || left.equals(right);
    }

    /**
     * Only the accepted development-signature case yields a warning, because the rejected case has
     * already thrown in validateInstallSecurity.
     */
    private static List<String> installWarnings(JvlPackageInfo info, JvlPackageInstallOptions options) {
        List<String> warnings = new ArrayList<>();
        if (info.developmentSignature() && options.developerMode()) {
            warnings.add("Developer mode sideload accepted development signature "
                    + info.signatureAlg()
                    + " for "
                    + info.appId()
                    + " "
                    + info.version()
                    + ".");
        }
        return List.copyOf(warnings);
    }

    /**
     * Each entry name is normalized by the validator and resolved against the target, and a name
     * landing outside is rejected before it is written. Parents are created for each file because
     * archives may list files without directory entries, and existing files are overwritten.
     */
    private static void unzip(Path packageFile, Path targetRoot) {
        try {
            Files.createDirectories(targetRoot);
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(packageFile))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    String name = JvlPackageValidator.normalizeZipEntry(entry.getName());
                    Path target = targetRoot.resolve(name).normalize();
                    if (!target.startsWith(targetRoot)) {
                        throw new JvlPackageException("Unsafe package entry: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        Files.createDirectories(target);
                        continue;
                    }
                    Files.createDirectories(target.getParent());
                    // Files.copy reads from the ZipInputStream only up to the end of the current
                    // entry, so the loop can then advance to the next one.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new JvlPackageException("Could not install package: " + e.getMessage(), e);
        }
    }

    private static void appendJsonLine(Path path, String line) {
        try {
            Files.createDirectories(path.getParent());
            // CREATE plus APPEND creates the file on first use and otherwise adds one line per
            // install without rewriting earlier lines.
            Files.writeString(path, line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new JvlPackageException("Could not write " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * The text block ends in a newline, which trim removes so that appendJsonLine adds exactly
     * one. Every value except the timestamp passes through JvlJson.escape.
     */
    private static String registryEvent(JvlPackageInfo info, Path installRoot, String tps) {
        return """
                {"appId":"%s","name":"%s","version":"%s","status":"installed","installPath":"%s","updatedAt":"%s","updatedTps":"%s"}
                """.formatted(
                JvlJson.escape(info.appId()),
                JvlJson.escape(info.name()),
                JvlJson.escape(info.version()),
                JvlJson.escape(installRoot.toString()),
                now(),
                JvlJson.escape(tps == null ? "" : tps)
        ).trim();
    }

    /**
     * Formats the system clock's current time together with its zone offset.
     */
    private static String now() {
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now());
    }
}
