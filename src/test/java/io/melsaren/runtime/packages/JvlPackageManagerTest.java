/*
 * Drives JvlPackageManager against a fresh temporary store per test, using packages built by
 * TestPackages in a separate pkgs folder. Assertions read the store directly: the
 * apps/<id>/<version> tree, registry.jsonl, openlogs.jsonl, and the status column of the system
 * database row. Each refused operation must throw JvlPackageException, and the tests check that a
 * refusal leaves no installed files behind.
 */
package io.melsaren.runtime.packages;

import io.melsaren.runtime.TestPackages;
import io.melsaren.runtime.storage.MelsarenLocalDatabase;
import io.melsaren.runtime.storage.MelsarenStorageJson;
import io.melsaren.runtime.storage.MelsarenSystemDatabase;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.Assert.*;

public class JvlPackageManagerTest {
    private static final String ID = "demo.notes";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Path store;
    private JvlPackageManager manager;

    @Before
    public void setUp() throws Exception {
        store = tmp.newFolder("store").toPath();
        manager = JvlPackageManager.at(store);
    }

    @Test
    public void installWritesFilesRegistryOpenLogsAndSystemRow() throws Exception {
        // The default builder produces a valid, Ed25519-signed package for version 1.0.0.
        Path pkg = write(TestPackages.notes(ID, "1.0.0"));
        JvlPackageInstallation installation = manager.install(pkg);

        // Installed files live under apps/<appId>/<version> inside the store.
        Path root = store.resolve("apps/demo.notes/1.0.0");
        assertEquals(root, installation.installRoot());
        assertEquals("<html><body>Notes 1.0.0</body></html>", Files.readString(root.resolve("app/index.html")));
        assertTrue(Files.isRegularFile(root.resolve("signature.jws")));
        assertTrue(read("registry.jsonl").contains("\"appId\":\"demo.notes\",\"name\":\"Notes\",\"version\":\"1.0.0\",\"status\":\"installed\""));
        assertTrue(read("openlogs.jsonl").contains("\"type\":\"package.signature.verified\""));
        assertTrue(read("openlogs.jsonl").contains("\"type\":\"app.installed\""));
        assertEquals("installed", status("1.0.0"));
        assertEquals(List.of(), installation.warnings());
        // Installing the identical package a second time is refused.
        refused(() -> manager.install(pkg));
    }

    @Test
    public void updateKeepsSignerAndRefusesAnother() throws Exception {
        manager.install(write(TestPackages.notes(ID, "1.0.0")));
        manager.update(write(TestPackages.notes(ID, "1.1.0")));
        assertTrue(read("openlogs.jsonl").contains("\"type\":\"app.updated\""));
        assertEquals("updated", status("1.1.0"));

        TestPackages otherKey = TestPackages.notes(ID, "1.2.0");
        // Here the publisher stays the same but the key changes; an update must still match the
        // key that signed the installed version.
        otherKey.key = TestPackages.newKey();
        refused(() -> manager.update(write(otherKey)));
        TestPackages otherPublisher = TestPackages.notes(ID, "1.2.0");
        otherPublisher.publisher = "~mallory";
        otherPublisher.key = TestPackages.newKey();
        refused(() -> manager.update(write(otherPublisher)));
        assertFalse(Files.exists(store.resolve("apps/demo.notes/1.2.0")));
    }

    @Test
    public void installedAppsListsEveryVersionSorted() throws Exception {
        manager.install(write(TestPackages.notes("demo.todo", "1.0.0")));
        manager.install(write(TestPackages.notes(ID, "1.1.0")));
        manager.install(write(TestPackages.notes(ID, "1.0.0")));

        assertEquals(List.of("demo.notes 1.0.0", "demo.notes 1.1.0", "demo.todo 1.0.0"),
                manager.installedApps().stream().map(app -> app.appId() + " " + app.version()).toList());
    }

    @Test
    public void disableThenEnableSetsStatus() throws Exception {
        manager.install(write(TestPackages.notes(ID, "1.0.0")));
        manager.disable(ID, "1.0.0");
        assertEquals("disabled", status("1.0.0"));
        manager.enable(ID, "1.0.0");
        assertEquals("enabled", status("1.0.0"));
        assertTrue(read("openlogs.jsonl").contains("\"type\":\"app.disabled\""));
    }

    @Test
    public void uninstallRemovesFilesAndData() throws Exception {
        manager.install(write(TestPackages.notes(ID, "1.0.0")));
        // Writing one record creates data/demo.notes, so the test can show that uninstall deletes
        // app data as well as code.
        MelsarenLocalDatabase.at(store.resolve("data"), ID).upsert("notes", "n1", "{\"t\":1}");
        assertTrue(Files.isDirectory(store.resolve("data/demo.notes")));

        manager.uninstall(ID, "1.0.0");
        assertFalse(Files.exists(store.resolve("apps/demo.notes/1.0.0")));
        assertFalse(Files.exists(store.resolve("data/demo.notes")));
        assertEquals("uninstalled", status("1.0.0"));
        assertEquals(List.of(), manager.installedApps());
        // A second uninstall of the same version is refused rather than ignored.
        refused(() -> manager.uninstall(ID, "1.0.0"));
    }

    @Test
    public void rollbackMarksBothVersions() throws Exception {
        manager.install(write(TestPackages.notes(ID, "1.0.0")));
        manager.update(write(TestPackages.notes(ID, "1.1.0")));
        // Rolling back from 1.1.0 to 1.0.0 sets the newer version to rolled_back and re-enables
        // the older one.
        manager.rollback(ID, "1.1.0", "1.0.0");

        assertEquals("rolled_back", status("1.1.0"));
        assertEquals("enabled", status("1.0.0"));
        assertTrue(read("openlogs.jsonl").contains("\"type\":\"app.rolledback\""));
    }

    @Test
    public void otaUpdateIsLogged() throws Exception {
        // OTA runtime updates are only logged; no package or app row is involved.
        manager.recordOtaUpdateInstalled("0.2.0", "ops", "", "security fix");
        String log = read("openlogs.jsonl");
        assertTrue(log.contains("\"type\":\"ota.update.installed\""));
        assertTrue(log.contains("\"version\":\"0.2.0\""));
    }

    @Test
    public void developmentSignatureNeedsDeveloperModeAndIsWarned() throws Exception {
        TestPackages dev = TestPackages.notes(ID, "1.0.0");
        dev.developmentSigned = true;
        Path pkg = write(dev);
        // Without options, a development-signed package is refused.
        refused(() -> manager.install(pkg));

        // With these options, the same package installs, with exactly one warning and a matching
        // log event.
        JvlPackageInstallation installation = manager.install(pkg, new JvlPackageInstallOptions(false, true, ""));
        assertEquals(1, installation.warnings().size());
        assertTrue(read("openlogs.jsonl").contains("\"type\":\"package.sideload.warning\""));
    }

    @Test
    public void invalidPackagesAreRefused() throws Exception {
        TestPackages badHash = TestPackages.notes(ID, "1.0.0");
        // A forged all-zero digest no longer matches the package contents.
        badHash.payloadSha256 = "0".repeat(64);
        TestPackages badSignature = TestPackages.notes(ID, "1.0.0");
        // This signature is valid Ed25519, but over the wrong text.
        badSignature.signedText = "forged";
        TestPackages unexplained = TestPackages.notes(ID, "1.0.0");
        // contacts.read is requested here, and its permissions.json entry has no reason.
        unexplained.permissionsArray = "[\"contacts.read\"]";
        unexplained.files.put("permissions.json", "{\"permissions\":[{\"name\":\"contacts.read\"}]}");
        TestPackages outsideApp = TestPackages.notes(ID, "1.0.0");
        // The entry point must sit under app/, both directly and after resolving "..", as the
        // escaping case below shows.
        outsideApp.entry = "index.html";
        outsideApp.files.put("index.html", "<html></html>");
        TestPackages escaping = TestPackages.notes(ID, "1.0.0");
        escaping.entry = "app/../index.html";
        escaping.files.put("index.html", "<html></html>");
        TestPackages zipSlip = TestPackages.notes(ID, "1.0.0");
        // This zip entry name climbs out of the install root when it is extracted.
        zipSlip.files.put("app/../../evil.txt", "x");

        for (TestPackages bad : List.of(badHash, badSignature, unexplained, outsideApp, escaping, zipSlip)) {
            Path pkg = write(bad);
            refused(() -> manager.install(pkg));
        }
        // No refusal may create even the apps directory.
        assertFalse(Files.exists(store.resolve("apps")));
    }

    @Test
    public void installedAppsRechecksOnLoad() throws Exception {
        for (String version : List.of("1.0.0", "1.1.0", "1.2.0")) {
            manager.install(write(TestPackages.notes(ID, version)));
        }
        // Each edit breaks a different check on disk after a successful install: the manifest
        // entry now escapes the app directory, the content no longer matches the signed digest,
        // and the signature bytes are corrupted.
        edit("1.0.0/manifest.json", "app/index.html", "../secret.html");
        edit("1.1.0/app/index.html", "Notes", "Changed notes");
        edit("1.2.0/signature.jws", "\"signatureBase64\":\"", "\"signatureBase64\":\"AAAA");

        for (String version : List.of("1.0.0", "1.1.0", "1.2.0")) {
            refused(() -> JvlInstalledAppRepository.load(store, ID, version));
        }
        // A single tampered version makes the whole listing throw rather than skip that version.
        refused(() -> manager.installedApps());
    }

    private void edit(String file, String from, String to) throws Exception {
        Path path = store.resolve("apps/demo.notes").resolve(file);
        Files.writeString(path, Files.readString(path).replace(from, to));
    }

    private Path write(TestPackages pkg) throws Exception {
        // Packages are written outside the store, so the store holds only what the manager itself
        // puts there.
        return pkg.write(tmp.getRoot().toPath().resolve("pkgs"));
    }

    private String read(String file) throws Exception {
        return Files.readString(store.resolve(file));
    }

    private String status(String version) {
        // The status is read from the system database row rather than from registry.jsonl.
        return MelsarenStorageJson.string(MelsarenSystemDatabase.at(store).app(ID, version).recordJson(), "status");
    }

    private static void refused(ThrowingRunnable action) {
        assertThrows(JvlPackageException.class, action);
    }
}
