/*
 * Drives the local storage bridge with JSON requests and checks its results, error codes, open-log
 * events and schema migrations. Before each test, setUp points a fresh bridge at a database under
 * a temporary data folder for app acme.notes and at a log file. The call helper wraps each action
 * and its arguments in a storage.local request. The helpers ok and records assert success, using
 * the response JSON as the failure message, and unwrap results with MelsarenStorageJson. The
 * migration test works on the database directly and reads the version back through the bridge.
 */
package io.melsaren.runtime.storage;

import io.melsaren.runtime.bridge.BridgeRequest;
import io.melsaren.runtime.bridge.BridgeResponse;
import io.melsaren.runtime.openlogs.OpenLogWriter;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import static io.melsaren.runtime.storage.MelsarenStorageJson.*;
import static org.junit.Assert.*;

public class MelsarenLocalDatabaseBridgeTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The data folder is not created when the database is set up: the mismatch test expects it to
     * still be absent after a rejected call.
     */
    private Path data;
    private Path log;
    private MelsarenLocalDatabaseBridge bridge;

    @Before
    public void setUp() {
        data = temp.getRoot().toPath().resolve("data");
        log = temp.getRoot().toPath().resolve("openlogs.jsonl");
        bridge = new MelsarenLocalDatabaseBridge(MelsarenLocalDatabase.at(data, "acme.notes"), OpenLogWriter.to(log));
    }

    /**
     * The request id is fixed at r1, and the last constructor argument is empty text.
     */
    private BridgeResponse call(String appId, String action, String args) {
        return bridge.handle(new BridgeRequest("r1", appId, "storage.local", action, args, ""));
    }

    private String ok(String action, String args) {
        BridgeResponse response = call("acme.notes", action, args);
        assertTrue(response.toJson(), response.ok());
        return response.resultJson();
    }

    /**
     * Each entry is one record object as JSON text, holding at least an id field.
     */
    private List<String> records() {
        return objectArray(arrayField(ok("list", "{\"table\":\"notes\"}"), "records"));
    }

    @Test
    public void storesReadsExportsAndImportsThroughBridge() {
        // Insert without an id makes the database generate one that starts with row_. Set stores
        // the record under the id the caller gives, here n2.
        String id = string(ok("insert", "{\"table\":\"notes\",\"record\":{\"title\":\"a\"}}"), "id");
        assertTrue(id, id.startsWith("row_"));
        ok("set", "{\"table\":\"notes\",\"id\":\"n2\",\"record\":{\"title\":\"b\"}}");
        String found = ok("get", "{\"table\":\"notes\",\"id\":\"" + id + "\"}");
        assertTrue(bool(found, "found", false));
        assertEquals("a", string(objectField(found, "record"), "title"));
        // A missing row is still a successful call, and its result holds only found:false, with no
        // record field.
        assertEquals("{\"found\":false}", ok("get", "{\"table\":\"notes\",\"id\":\"none\"}"));
        assertEquals(2, records().size());
        ok("delete", "{\"table\":\"notes\",\"id\":\"n2\"}");
        // The export is taken after n2 is deleted, so it holds only the inserted row. The replace
        // import then drops n3, which was written after clear, and leaves that single row with its
        // generated id.
        String export = ok("export", "{}");
        ok("clear", "{\"table\":\"notes\"}");
        assertEquals(List.of(), records());
        ok("set", "{\"table\":\"notes\",\"id\":\"n3\",\"record\":{}}");
        ok("import", "{\"data\":" + export + ",\"replace\":true}");
        assertEquals(1, records().size());
        assertEquals(id, string(records().get(0), "id"));
        String quota = ok("quota", "{}");
        assertTrue(integer(quota, "usageBytes", 0) > 0);
        // No quota was passed to MelsarenLocalDatabase.at in setUp, so the quota defaults to
        // DEFAULT_QUOTA_BYTES. The schema version stays 0 because no migration has run.
        assertEquals(MelsarenLocalDatabase.DEFAULT_QUOTA_BYTES, integer(quota, "quotaBytes", 0));
        assertEquals(0, integer(ok("schema", "{}"), "version", -1));
    }

    @Test
    public void answersBadRequestsWithErrorCodes() {
        String record = "{\"table\":\"notes\",\"record\":{}}";
        // The request names a different app than the database, so it is refused before anything is
        // written, and the data folder is still not created.
        assertEquals("storage.local.app_mismatch", call("acme.other", "insert", record).errorCode());
        assertFalse(Files.exists(data));
        assertEquals("storage.local.action_unknown", call("acme.notes", "drop", "{}").errorCode());
        // The list arguments lack the table field, so the request fails with invalid_json.
        assertEquals("storage.local.invalid_json", call("acme.notes", "list", "{}").errorCode());
        // The bridge is replaced with one whose database has a 1024-byte quota and no log writer.
        // The record holds 1024 characters of text plus its JSON around them, so it cannot fit.
        // Records() then queries this new bridge and finds nothing stored.
        bridge = new MelsarenLocalDatabaseBridge(MelsarenLocalDatabase.at(data, "acme.notes", 1024));
        String big = "{\"table\":\"notes\",\"record\":{\"text\":\"" + "x".repeat(1024) + "\"}}";
        assertEquals("storage.local.quota_exceeded", call("acme.notes", "insert", big).errorCode());
        assertEquals(List.of(), records());
    }

    @Test
    public void logsDomainEventsForNewRowsOnly() throws Exception {
        ok("insert", "{\"table\":\"notes\",\"record\":{\"title\":\"a\"}}");
        // The same task row goes first through insert and then through set. Task.created must
        // appear once, so a write to an existing id does not log a creation again.
        String task = "{\"table\":\"tasks\",\"id\":\"t1\",\"record\":{\"dueAt\":\"2030-01-01T09:00:00Z\"}}";
        ok("insert", task);
        ok("set", task);
        List<String> lines = Files.readAllLines(log);
        List<String> types = lines.stream().map(line -> string(line, "type")).toList();
        assertTrue(types.toString(), types.contains("note.created"));
        assertEquals(1, Collections.frequency(types, "task.created"));
        // A dueAt field in a task record yields a task.due.scheduled event whose details.time
        // copies that value.
        String due = lines.get(types.indexOf("task.due.scheduled"));
        assertEquals("2030-01-01T09:00:00Z", string(objectField(due, "details"), "time"));
    }

    @Test
    public void migratesStepByStepWithCallerMigrations() {
        MelsarenLocalDatabase database = MelsarenLocalDatabase.at(data, "acme.notes");
        // The steps are listed out of order on purpose: migrateTo must pick each step by its
        // fromVersion rather than by list position.
        List<MelsarenLocalDatabaseMigration> steps = List.of(step(1, 2), step(0, 1));
        assertEquals(2, database.migrateTo(2, steps));
        assertEquals("{\"version\":2}", ok("schema", "{}"));
        // Step m1 saw version 1 when it ran, so the version advances after each step and not only
        // at the end. Both steps wrote a row, m0 and m1.
        assertEquals("{\"before\":1}", database.get("steps", "m1").recordJson());
        assertEquals(2, database.list("steps").size());
        // No step starts at version 2, so migrating to 3 fails. Asking for 1 while at 2 is refused
        // as a downgrade.
        assertEquals("storage.local.migration_missing",
                assertThrows(MelsarenLocalDatabaseException.class, () -> database.migrateTo(3, steps)).code());
        assertEquals("storage.local.migration_downgrade",
                assertThrows(MelsarenLocalDatabaseException.class, () -> database.migrateTo(1, steps)).code());
    }

    /**
     * A migration whose id is m plus its start version. Applying it upserts a row in the steps
     * table that records the schema version current at that moment.
     */
    private static MelsarenLocalDatabaseMigration step(int from, int to) {
        return new MelsarenLocalDatabaseMigration() {
            @Override
            public String id() {
                return "m" + from;
            }

            @Override
            public int fromVersion() {
                return from;
            }

            @Override
            public int toVersion() {
                return to;
            }

            @Override
            public void apply(MelsarenLocalDatabase database) {
                database.upsert("steps", id(), "{\"before\":" + database.schemaVersion() + "}");
            }
        };
    }
}
