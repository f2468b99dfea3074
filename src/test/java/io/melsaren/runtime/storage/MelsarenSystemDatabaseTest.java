/*
 * Checks that MelsarenSystemDatabase mirrors a package store into tables for apps, packages,
 * permissions and log rows. The first test installs a sample package and adds a permission grant.
 * SyncFromStore then runs, and each table is compared with the store files before the whole
 * database is copied to a fresh folder through exportJson and importJson with replace. The second
 * test installs a package whose permissions.json has extra text after its object and checks what
 * the app row keeps from it.
 */
package io.melsaren.runtime.storage;

import io.melsaren.runtime.TestPackages;
import io.melsaren.runtime.packages.JvlPackageInstallation;
import io.melsaren.runtime.packages.JvlPackageManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import static io.melsaren.runtime.storage.MelsarenStorageJson.*;
import static org.junit.Assert.*;

public class MelsarenSystemDatabaseTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void mirrorsInstalledStoreAndMovesByExportImport() throws Exception {
        Path store = temp.newFolder("store").toPath();
        Path pkg = TestPackages.notes("acme.notes", "1.0.0").write(temp.newFolder("pkg").toPath());
        JvlPackageInstallation installed = JvlPackageManager.at(store).install(pkg);
        // A permission grant is appended to the store's permissions.jsonl by hand, so the sync
        // must read that file as well as the installed package.
        Files.writeString(store.resolve("permissions.jsonl"), "{\"appId\":\"acme.notes\",\"version\":\"1.0.0\","
                + "\"permission\":\"network\",\"action\":\"granted\",\"granted\":true,\"actor\":\"~owner\"}\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        MelsarenSystemDatabase system = MelsarenSystemDatabase.at(store).syncFromStore();

        String app = system.app("acme.notes", "1.0.0").recordJson();
        assertEquals("installed", string(app, "status"));
        assertEquals("acme.notes", string(objectField(app, "manifest_json"), "id"));
        // The package row's hash must equal the payload SHA-256 reported by the install.
        assertEquals(installed.packageInfo().payloadSha256(),
                string(system.packageRecord("acme.notes", "1.0.0").recordJson(), "package_hash"));
        assertTrue(bool(system.permission("acme.notes", "1.0.0", "network").recordJson(), "granted", false));
        // Each line of the store's openlogs.jsonl becomes one log row, and the install itself
        // logged an app.installed event.
        assertEquals(Files.readAllLines(store.resolve("openlogs.jsonl")).size(), system.logs().size());
        assertTrue(system.logs().stream().anyMatch(row -> "app.installed".equals(string(row.recordJson(), "event_type"))));

        MelsarenSystemDatabase copy = MelsarenSystemDatabase.at(temp.newFolder("fresh").toPath());
        // The copy starts empty and is filled only from the export. Its app row, its permission
        // and its full log list must then equal the source.
        copy.importJson(system.exportJson(), true);
        assertEquals(app, copy.app("acme.notes", "1.0.0").recordJson());
        assertNotNull(copy.permission("acme.notes", "1.0.0", "network"));
        assertEquals(system.logs(), copy.logs());
    }

    @Test
    public void packageMetadataThatIsNotOneObjectIsStoredEmpty() throws Exception {
        Path store = temp.newFolder("store").toPath();
        TestPackages notes = TestPackages.notes("acme.notes", "1.0.0");
        // The text is one complete permissions object followed by ,"injected":{}, so the file as a
        // whole is not a single JSON object.
        notes.files.put("permissions.json", "{\"permissions\":[{\"name\":\"storage.local\",\"reason\":\"Keeps notes\"},"
                + "{\"name\":\"storage.secure\",\"reason\":\"Keeps secrets\"}]},\"injected\":{}");
        JvlPackageManager.at(store).install(notes.write(temp.newFolder("pkg").toPath()));

        String app = MelsarenSystemDatabase.at(store).app("acme.notes", "1.0.0").recordJson();
        // The whole metadata text is dropped and stored as an empty object. The trailing injected
        // part does not appear as a field of the app row either.
        assertEquals("{}", objectField(app, "permissions_json"));
        assertEquals("", objectField(app, "injected"));
    }
}
