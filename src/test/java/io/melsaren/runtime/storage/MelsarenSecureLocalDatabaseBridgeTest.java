/*
 * Checks the secure storage bridge, which answers the same actions as the local one under
 * storage.secure but must keep record contents unreadable on disk and in exports. The secure
 * helper builds a database and bridge for acme.notes that both log to one openlogs.jsonl inside
 * the data folder. Because that folder is walked in the first test, the log file is scanned for
 * the secret too. The tests show that a record round-trips through insert, get, export and
 * replace-import; that a changed ciphertext byte makes reads fail; and that a replace-import
 * through the plain local bridge on the same folder leaves secure rows in place.
 */
package io.melsaren.runtime.storage;

import io.melsaren.runtime.bridge.BridgeHandler;
import io.melsaren.runtime.bridge.BridgeRequest;
import io.melsaren.runtime.bridge.BridgeResponse;
import io.melsaren.runtime.openlogs.OpenLogWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static io.melsaren.runtime.storage.MelsarenStorageJson.*;
import static org.junit.Assert.*;

public class MelsarenSecureLocalDatabaseBridgeTest {
    /**
     * Marker text; the tests search disk files and exports for it to prove it is never stored in
     * plain form.
     */
    private static final String SECRET = "kept-in-the-vault";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private BridgeResponse call(BridgeHandler bridge, String appId, String action, String args) {
        return bridge.handle(new BridgeRequest("r1", appId, "storage.secure", action, args, ""));
    }

    private String ok(BridgeHandler bridge, String action, String args) {
        BridgeResponse response = call(bridge, "acme.notes", action, args);
        assertTrue(response.toJson(), response.ok());
        return response.resultJson();
    }

    private BridgeHandler secure(Path data) {
        return new MelsarenSecureLocalDatabaseBridge(MelsarenSecureLocalDatabase.at(data, "acme.notes",
                OpenLogWriter.to(data.resolve("openlogs.jsonl"))), OpenLogWriter.to(data.resolve("openlogs.jsonl")));
    }

    @Test
    public void roundTripsWithoutPlaintextOnDisk() throws Exception {
        Path data = temp.getRoot().toPath();
        BridgeHandler bridge = secure(data);
        // The secret comes back from get, but the export must not contain it, so the export
        // carries the encrypted form rather than plaintext.
        String id = string(ok(bridge, "insert", "{\"table\":\"notes\",\"record\":{\"text\":\"" + SECRET + "\"}}"), "id");
        String found = ok(bridge, "get", "{\"table\":\"notes\",\"id\":\"" + id + "\"}");
        assertEquals(SECRET, string(objectField(found, "record"), "text"));
        String export = ok(bridge, "export", "{}");
        assertFalse(export.contains(SECRET));
        ok(bridge, "set", "{\"table\":\"notes\",\"id\":\"n2\",\"record\":{}}");
        // Replace-import removes n2, which was set after the export, and restores the single
        // secret row in readable form.
        ok(bridge, "import", "{\"data\":" + export + ",\"replace\":true}");
        List<String> rows = objectArray(arrayField(ok(bridge, "list", "{\"table\":\"notes\"}"), "records"));
        assertEquals(1, rows.size());
        assertEquals(SECRET, string(objectField(rows.get(0), "record"), "text"));
        assertEquals("storage.secure.app_mismatch", call(bridge, "acme.other", "list", "{\"table\":\"notes\"}").errorCode());
        assertTrue(Files.exists(tableFile(data)));
        // Every regular file under the data folder is read, including the log file, the table
        // files and any key material kept there. ISO_8859_1 maps each byte to one character, so
        // any file can be searched for the secret without decoding errors.
        try (Stream<Path> files = Files.walk(data)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                assertFalse(file.toString(), new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(SECRET));
            }
        }
    }

    @Test
    public void refusesTamperedEnvelope() throws Exception {
        Path data = temp.getRoot().toPath();
        BridgeHandler bridge = secure(data);
        ok(bridge, "set", "{\"table\":\"notes\",\"id\":\"n1\",\"record\":{\"text\":\"x\"}}");
        String line = Files.readString(tableFile(data)).trim();
        String ciphertext = string(objectField(objectField(line, "record"), "secure"), "ciphertext");
        // The first ciphertext character is swapped between A and B, so the stored text always
        // differs by one character. Reading the row must then fail with decryption_failed rather
        // than return data.
        String changed = (ciphertext.charAt(0) == 'A' ? "B" : "A") + ciphertext.substring(1);
        Files.writeString(tableFile(data), line.replace(ciphertext, changed) + "\n");
        BridgeResponse response = call(bridge, "acme.notes", "get", "{\"table\":\"notes\",\"id\":\"n1\"}");
        assertEquals("storage.secure.decryption_failed", response.errorCode());
    }

    @Test
    public void localImportWithReplaceKeepsSecureRecords() {
        Path data = temp.getRoot().toPath();
        BridgeHandler bridge = secure(data);
        ok(bridge, "set", "{\"table\":\"notes\",\"id\":\"n1\",\"record\":{\"text\":\"x\"}}");
        // A plain local bridge over the same data folder and app. Its export and replace-import
        // must not remove the row held by the secure database.
        BridgeHandler local = new MelsarenLocalDatabaseBridge(MelsarenLocalDatabase.at(data, "acme.notes"));
        String export = ok(local, "export", "{}");
        ok(local, "import", "{\"data\":" + export + ",\"replace\":true}");
        assertTrue(bool(ok(bridge, "get", "{\"table\":\"notes\",\"id\":\"n1\"}"), "found", false));
    }

    /**
     * The secure notes table is kept as one JSON line per row under the app's secure folder. The
     * tamper test edits this file directly.
     */
    private static Path tableFile(Path data) {
        return data.resolve("acme.notes/secure/io.melsaren.secure/tables/notes.jsonl");
    }
}
