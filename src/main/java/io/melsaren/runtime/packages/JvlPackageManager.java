/*
 * Manages the apps held under one store directory. Installs go to JvlPackageInstaller. Update,
 * uninstall, rollback, enable, disable and OTA recording each write their outcome as JSON lines to
 * registry.jsonl and/or openlogs.jsonl in the store, then call
 * MelsarenSystemDatabase.syncFromStore so the database picks up those lines. App id and version
 * arguments are trimmed and checked against patterns before any path is built from them. Every app
 * path is resolved under apps/<appId>/<version> and must stay inside apps.
 */
package io.melsaren.runtime.packages;

import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;
import io.melsaren.runtime.storage.MelsarenLocalDatabase;
import io.melsaren.runtime.storage.MelsarenSystemDatabase;
import io.melsaren.runtime.tps.MelsarenTps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public final class JvlPackageManager {
    private final Path store;

    private JvlPackageManager(Path store) {
        // The store is made absolute and normalized once, so every resolved path and the
        // startsWith check in installRoot work on the same form.
        this.store = store.toAbsolutePath().normalize();
    }

    public static JvlPackageManager at(Path store) {
        return new JvlPackageManager(store);
    }

    public JvlPackageInstallation install(Path packageFile) {
        // Neither install overload writes a registry line, an open-log event or a database sync
        // here; only update adds those.
        return JvlPackageInstaller.install(packageFile, store, JvlPackageInstallOptions.defaults());
    }

    public JvlPackageInstallation install(Path packageFile, JvlPackageInstallOptions options) {
        return JvlPackageInstaller.install(packageFile, store, options);
    }

    public JvlPackageInstallation update(Path packageFile) {
        return update(packageFile, JvlPackageInstallOptions.forced());
    }

    public JvlPackageInstallation update(Path packageFile, JvlPackageInstallOptions options) {
        // Update always forces a reinstall. Null options become forced(), and any other options
        // keep their settings but have force switched on.
        JvlPackageInstallOptions safeOptions = options == null ? JvlPackageInstallOptions.forced() : options.withForce(true);
        // Installing comes first, so if the installer throws, nothing is logged or registered.
        JvlPackageInstallation installation = JvlPackageInstaller.install(packageFile, store, safeOptions);
        OpenLogWriter.to(store.resolve("openlogs.jsonl")).append(OpenLogEvent.create(
            "app.updated",
            installation.packageInfo().appId(),
            "",
            safeOptions.tps(),
            "",
            "updated",
            OpenLogEvent.jsonDetails("version", installation.packageInfo().version())
        ));
        // Unlike the other status changes, the registry line carries the TPS from the options
        // rather than MelsarenTps.now().
        appendRegistry(installation.packageInfo(), installation.installRoot(), "updated", safeOptions.tps());
        MelsarenSystemDatabase.at(store).syncFromStore();
        return installation;
    }

    public List<JvlInstalledApp> installedApps() {
        Path apps = store.resolve("apps");
        if (!Files.isDirectory(apps)) return List.of();
        // Depth 2 reaches apps/<appId>/<version>. Any walked directory counts as an installed app
        // only if it holds a regular manifest.json file.
        try (Stream<Path> walk = Files.walk(apps, 2)) {
            return walk
                .filter(path -> Files.isRegularFile(path.resolve("manifest.json")))
                .map(JvlInstalledAppRepository::load)
                .sorted(Comparator.comparing(JvlInstalledApp::appId).thenComparing(JvlInstalledApp::version))
                .toList();
        } catch (IOException e) {
            // IOException is rethrown as JvlPackageException so callers handle a single exception
            // type.
            throw new JvlPackageException("Could not list installed apps: " + e.getMessage(), e);
        }
    }

    public void enable(String appId, String version) {
        setStatus(appId, version, "enabled", "app.enabled");
    }

    public void disable(String appId, String version) {
        setStatus(appId, version, "disabled", "app.disabled");
    }

    public void uninstall(String appId, String version) {
        String normalizedAppId = requireAppId(appId);
        String normalizedVersion = requireVersion(version);
        Path installRoot = installRoot(normalizedAppId, normalizedVersion);
        // A version that is not installed is rejected before anything is deleted or logged.
        if (!Files.isDirectory(installRoot)) throw new JvlPackageException("App version is not installed: " + normalizedAppId + " " + normalizedVersion);
        deleteTree(installRoot);
        // App data is removed by app id alone, with no version, so removing one version also
        // clears that app's stored data.
        MelsarenLocalDatabase.deleteAppData(store.resolve("data"), normalizedAppId);
        // installRoot is still available for the registry line even though its directory is gone;
        // the four-argument overload stamps MelsarenTps.now().
        appendRegistry(normalizedAppId, normalizedVersion, installRoot, "uninstalled");
        OpenLogWriter.to(store.resolve("openlogs.jsonl")).append(OpenLogEvent.create(
            "app.removed",
            normalizedAppId,
            "",
            "",
            "",
            "removed",
            OpenLogEvent.jsonDetails("version", normalizedVersion, "dataCleared", "true")
        ));
        MelsarenSystemDatabase.at(store).syncFromStore();
    }

    public void rollback(String appId, String fromVersion, String toVersion) {
        String normalizedAppId = requireAppId(appId);
        String normalizedFrom = requireVersion(fromVersion);
        String normalizedTo = requireVersion(toVersion);
        // Versions are compared after trimming, so " 1.0.0" and "1.0.0" count as the same version
        // and are rejected.
        if (normalizedFrom.equals(normalizedTo)) throw new JvlPackageException("Rollback requires two different versions.");
        JvlInstalledApp from = JvlInstalledAppRepository.load(installRoot(normalizedAppId, normalizedFrom));
        JvlInstalledApp to = JvlInstalledAppRepository.load(installRoot(normalizedAppId, normalizedTo));
        // Rolling back is refused when the two installed versions name different signature
        // publishers, and this check runs before any registry line is written.
        if (!from.packageInfo().signaturePublisher().equals(to.packageInfo().signaturePublisher())) {
            throw new JvlPackageException("Cannot rollback across different signature publishers: " + normalizedAppId);
        }
        // The from-version's rolled_back line is written before the to-version's enabled line, so
        // a reader taking the last line per version sees both changes.
        appendRegistry(from.packageInfo(), from.installRoot(), "rolled_back");
        appendRegistry(to.packageInfo(), to.installRoot(), "enabled");
        OpenLogWriter.to(store.resolve("openlogs.jsonl")).append(OpenLogEvent.create(
            "app.rolledback",
            normalizedAppId,
            "",
            "",
            "",
            "rolled_back",
            OpenLogEvent.jsonDetails("fromVersion", normalizedFrom, "toVersion", normalizedTo)
        ));
        MelsarenSystemDatabase.at(store).syncFromStore();
    }

    public void recordOtaUpdateInstalled(String version, String actor, String tps, String reason) {
        // OTA versions use a looser pattern than app versions, and the event carries no app id.
        // Null actor, TPS or reason become empty strings.
        String normalizedVersion = requireOtaVersion(version);
        String normalizedActor = actor == null ? "" : actor.trim();
        String normalizedTps = tps == null ? "" : tps.trim();
        String normalizedReason = reason == null ? "" : reason.trim();
        OpenLogWriter.to(store.resolve("openlogs.jsonl")).append(OpenLogEvent.create(
            "ota.update.installed",
            "",
            "",
            normalizedTps,
            normalizedActor,
            "installed",
            OpenLogEvent.jsonDetails("version", normalizedVersion, "reason", normalizedReason)
        ));
        MelsarenSystemDatabase.at(store).syncFromStore();
    }

    private void setStatus(String appId, String version, String status, String eventType) {
        // The app must load from its install root before any status is written.
        JvlInstalledApp app = JvlInstalledAppRepository.load(installRoot(requireAppId(appId), requireVersion(version)));
        // No TPS is passed here, so the registry line takes MelsarenTps.now().
        appendRegistry(app.packageInfo(), app.installRoot(), status);
        OpenLogWriter.to(store.resolve("openlogs.jsonl")).append(OpenLogEvent.create(
            eventType,
            app.appId(),
            "",
            "",
            "",
            status,
            OpenLogEvent.jsonDetails("version", app.version())
        ));
        MelsarenSystemDatabase.at(store).syncFromStore();
    }

    private Path installRoot(String appId, String version) {
        Path appsRoot = store.resolve("apps").normalize();
        // For example, app id "com.example" and version "1.2.3" resolve to
        // <store>/apps/com.example/1.2.3. A resolved path that leaves apps is rejected.
        Path root = appsRoot.resolve(appId).resolve(version).normalize();
        if (!root.startsWith(appsRoot)) throw new JvlPackageException("Invalid app install root: " + appId + " " + version);
        return root;
    }

    private void appendRegistry(JvlPackageInfo info, Path installRoot, String status) {
        appendRegistry(info.appId(), info.version(), installRoot, status);
    }

    private void appendRegistry(JvlPackageInfo info, Path installRoot, String status, String tps) {
        appendRegistry(info.appId(), info.version(), installRoot, status, tps);
    }

    private void appendRegistry(String appId, String version, Path installRoot, String status) {
        appendRegistry(appId, version, installRoot, status, MelsarenTps.now());
    }

    private void appendRegistry(String appId, String version, Path installRoot, String status, String tps) {
        // trim removes the text block's trailing newline, and the write below adds exactly one
        // "\n", so each record stays on a single line.
        String line = """
        {"appId":"%s","version":"%s","status":"%s","installPath":"%s","updatedAt":"%s","updatedTps":"%s"}
        """.formatted(
            JvlJson.escape(appId),
            JvlJson.escape(version),
            JvlJson.escape(status),
            JvlJson.escape(installRoot.toString()),
            DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now()),
            JvlJson.escape(tps == null ? "" : tps)
        ).trim();
        try {
            Path registry = store.resolve("registry.jsonl");
            // The store directory is created if needed, so the first registry write works on a
            // fresh store. CREATE with APPEND adds to an existing file and never truncates it.
            Files.createDirectories(registry.getParent());
            Files.writeString(registry, line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new JvlPackageException("Could not update package registry: " + e.getMessage(), e);
        }
    }

    static void deleteTree(Path root) {
        Path normalized = root.toAbsolutePath().normalize();
        // The walk includes the root itself, which sorts last in reverse order and so is deleted
        // after its contents.
        try (Stream<Path> walk = Files.walk(normalized)) {
            // Deepest paths first so directories are empty when deleted
            for (Path path : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) Files.deleteIfExists(path);
        } catch (IOException e) {
            throw new JvlPackageException("Could not delete " + root + ": " + e.getMessage(), e);
        }
    }

    private static String requireAppId(String appId) {
        String normalized = appId == null ? "" : appId.trim();
        // Requires at least two dot-separated segments, each starting with a letter. "com.example"
        // passes, while "example" and "com.1app" fail.
        if (!normalized.matches("[A-Za-z][A-Za-z0-9_-]*(\\.[A-Za-z][A-Za-z0-9_-]*)+")) {
            throw new JvlPackageException("Invalid Melsaren app id: " + appId);
        }
        return normalized;
    }

    private static String requireVersion(String version) {
        String normalized = version == null ? "" : version.trim();
        // Requires three numeric parts and allows one suffix that starts with - or +. "1.2.3" and
        // "1.2.3-beta.1" pass, while "1.2" fails.
        if (!normalized.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+][A-Za-z0-9_.-]+)?")) {
            throw new JvlPackageException("Invalid package version: " + version);
        }
        return normalized;
    }

    private static String requireOtaVersion(String version) {
        String normalized = version == null ? "" : version.trim();
        // Allows 1 to 128 characters from letters, digits and _ . : + -. For example,
        // "r12:build+7" passes, while an empty string fails.
        if (!normalized.matches("[A-Za-z0-9_.:+-]{1,128}")) {
            throw new JvlPackageException("Invalid OTA version: " + version);
        }
        return normalized;
    }
}
