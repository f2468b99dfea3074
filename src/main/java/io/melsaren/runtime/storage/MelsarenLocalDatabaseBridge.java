/*
 * Routes storage.local bridge requests to one MelsarenLocalDatabase and turns each result into a
 * JSON response string. handle first rejects requests whose app id differs from the database's,
 * then dispatches on the action name, and turns any MelsarenLocalDatabaseException into an error
 * response that carries its code. Writes, deletes, clears, resets, exports and imports append an
 * open-log event. A first-time write into certain table names also appends a domain event such as
 * note.created. Response bodies are built by hand from escaped strings plus the row's stored
 * record JSON.
 */
package io.melsaren.runtime.storage;

import io.melsaren.runtime.bridge.BridgeHandler;
import io.melsaren.runtime.bridge.BridgeRequest;
import io.melsaren.runtime.bridge.BridgeResponse;
import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class MelsarenLocalDatabaseBridge implements BridgeHandler {
    private final MelsarenLocalDatabase database;
    private final OpenLogWriter openLogs;

    public MelsarenLocalDatabaseBridge(MelsarenLocalDatabase database) {
        this(database, OpenLogWriter.noop());
    }

    public MelsarenLocalDatabaseBridge(MelsarenLocalDatabase database, OpenLogWriter openLogs) {
        this.database = database;
        // A null writer becomes the no-op writer, so the log methods below never need a null
        // check.
        this.openLogs = openLogs == null ? OpenLogWriter.noop() : openLogs;
    }

    @Override
    public BridgeResponse handle(BridgeRequest request) {
        // The check runs before the try block, so a mismatched or null request app id returns an
        // error without touching the database.
        if (!database.appId().equals(request.appId())) {
            return BridgeResponse.error(request.id(), "storage.local.app_mismatch", "Storage database app id does not match bridge request.");
        }
        try {
            return switch (request.action()) {
                case "insert" -> insert(request);
                // "set" and "upsert" are aliases; only upsert demands an explicit id, while insert
                // can generate one.
                case "set", "upsert" -> upsert(request);
                case "get" -> get(request);
                case "list" -> list(request);
                case "delete" -> delete(request);
                case "clear" -> clear(request);
                case "reset" -> reset(request);
                case "export" -> export(request);
                case "import" -> importData(request);
                case "quota" -> quota(request);
                case "schema" -> schema(request);
                default -> BridgeResponse.error(request.id(), "storage.local.action_unknown", "Unknown storage.local action: " + request.action());
            };
        } catch (MelsarenLocalDatabaseException error) {
            return BridgeResponse.error(request.id(), error.code(), error.getMessage());
        }
    }

    private BridgeResponse insert(BridgeRequest request) {
        String table = MelsarenStorageJson.requiredString(request.argsJson(), "table");
        String id = MelsarenStorageJson.string(request.argsJson(), "id");
        // A blank or absent id gets a generated one: "row_" followed by the UUID's 32 hex digits
        // with the dashes removed.
        if (id.isBlank()) {
            id = "row_" + UUID.randomUUID().toString().replace("-", "");
        }
        String record = MelsarenStorageJson.requiredObject(request.argsJson(), "record");
        MelsarenLocalRecord row = database.upsert(table, id, record, "", request.tps());
        log("storage.local.written", request, table, row.id(), "inserted");
        // No existence check is made here, so false is passed and the domain created events are
        // always attempted for matching tables.
        logCreatedObject(table, false, row, request);
        return BridgeResponse.ok(request.id(), storedJson(row));
    }

    private BridgeResponse upsert(BridgeRequest request) {
        String table = MelsarenStorageJson.requiredString(request.argsJson(), "table");
        String id = MelsarenStorageJson.requiredString(request.argsJson(), "id");
        String record = MelsarenStorageJson.requiredObject(request.argsJson(), "record");
        // Existence is read before the write, so logCreatedObject emits domain events only for ids
        // that were new.
        boolean existed = database.get(table, id) != null;
        MelsarenLocalRecord row = database.upsert(table, id, record, "", request.tps());
        log("storage.local.written", request, table, row.id(), "stored");
        logCreatedObject(table, existed, row, request);
        return BridgeResponse.ok(request.id(), storedJson(row));
    }

    private BridgeResponse get(BridgeRequest request) {
        String table = MelsarenStorageJson.requiredString(request.argsJson(), "table");
        String id = MelsarenStorageJson.requiredString(request.argsJson(), "id");
        MelsarenLocalRecord row = database.get(table, id);
        if (row == null) {
            return BridgeResponse.ok(request.id(), "{\"found\":false}");
        }
        // substring(1) drops rowJson's leading brace so the flag becomes the first field, e.g.
        // {"found":true,"id":"a",...}.
        return BridgeResponse.ok(request.id(), "{\"found\":true," + rowJson(row).substring(1));
    }

    private BridgeResponse list(BridgeRequest request) {
        String table = MelsarenStorageJson.requiredString(request.argsJson(), "table");
        List<MelsarenLocalRecord> rows = database.list(table);
        // The table name is escaped, and count equals the number of entries written into records.
        StringBuilder out = new StringBuilder("{\"table\":\"").append(MelsarenStorageJson.escape(table)).append("\",\"count\":").append(rows.size()).append(",\"records\":[");
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            out.append(rowJson(rows.get(i)));
        }
        return BridgeResponse.ok(request.id(), out.append("]}").toString());
    }

    private BridgeResponse delete(BridgeRequest request) {
        String table = MelsarenStorageJson.requiredString(request.argsJson(), "table");
        String id = MelsarenStorageJson.requiredString(request.argsJson(), "id");
        // The response reports deleted:true whether or not a row with that id existed.
        database.delete(table, id);
        log("storage.local.deleted", request, table, id, "deleted");
        return BridgeResponse.ok(request.id(), "{\"deleted\":true}");
    }

    private BridgeResponse clear(BridgeRequest request) {
        String table = MelsarenStorageJson.requiredString(request.argsJson(), "table");
        database.clear(table);
        log("storage.local.cleared", request, table, "", "cleared");
        return BridgeResponse.ok(request.id(), "{\"cleared\":true}");
    }

    private BridgeResponse reset(BridgeRequest request) {
        database.reset();
        // Reset reuses the cleared event type with empty table and id; only the result "reset"
        // tells it apart from a table clear.
        log("storage.local.cleared", request, "", "", "reset");
        return BridgeResponse.ok(request.id(), "{\"reset\":true}");
    }

    private BridgeResponse export(BridgeRequest request) {
        // The event is appended before exportJson runs, so it is logged even if the export then
        // throws.
        log("storage.local.exported", request, "", "", "exported");
        return BridgeResponse.ok(request.id(), database.exportJson());
    }

    private BridgeResponse importData(BridgeRequest request) {
        // A non-blank "data" object takes precedence; otherwise "export" is required. replace
        // defaults to false and is echoed back in the response.
        String data = MelsarenStorageJson.objectField(request.argsJson(), "data");
        if (data.isBlank()) {
            data = MelsarenStorageJson.requiredObject(request.argsJson(), "export");
        }
        boolean replace = MelsarenStorageJson.bool(request.argsJson(), "replace", false);
        database.importJson(data, replace);
        log("storage.local.imported", request, "", "", replace ? "replaced" : "imported");
        return BridgeResponse.ok(request.id(), "{\"imported\":true,\"replace\":" + replace + "}");
    }

    private BridgeResponse quota(BridgeRequest request) {
        return BridgeResponse.ok(request.id(), "{\"usageBytes\":" + database.usageBytes() + ",\"quotaBytes\":" + database.quotaBytes() + "}");
    }

    private BridgeResponse schema(BridgeRequest request) {
        return BridgeResponse.ok(request.id(), "{\"version\":" + database.schemaVersion() + "}");
    }

    /**
     * Every generic event carries the request id, table and id as details; the empty fifth
     * argument fills the actor position in the other create calls.
     */
    private void log(String type, BridgeRequest request, String table, String id, String result) {
        openLogs.append(OpenLogEvent.create(
                type,
                request.appId(),
                "storage.local",
                request.tps(),
                "",
                result,
                OpenLogEvent.jsonDetails(
                        "requestId", request.id(),
                        "table", table,
                        "id", id
                )
        ));
    }

    private void logCreatedObject(String table, boolean existed, MelsarenLocalRecord row, BridgeRequest request) {
        if (existed) {
            return;
        }
        // Matching ignores case and surrounding space, so " Notes " maps to notes; a null table
        // maps to "" and logs nothing.
        String normalized = table == null ? "" : table.trim().toLowerCase(Locale.ROOT);
        switch (normalized) {
            case "notes" -> logDomainCreated("note.created", row, request, "");
            case "messages", "whispers" -> logDomainCreated("message.sent", row, request, "");
            case "tasks" -> {
                logDomainCreated("task.created", row, request, "");
                // dueAt wins over dueDate. The second event is appended only when either key has a
                // non-blank value, and it carries that value as its time.
                String dueAt = firstString(row.recordJson(), "dueAt", "dueDate");
                if (!dueAt.isBlank()) {
                    logDomainCreated("task.due.scheduled", row, request, dueAt);
                }
            }
            // The event time is startAt, else date, and may be blank when neither key is set.
            case "calendar", "events" -> logDomainCreated("calendar.event.created", row, request, firstString(row.recordJson(), "startAt", "date"));
            case "files", "attachments" -> logDomainCreated("file.created", row, request, "");
            default -> {
            }
        }
    }

    /**
     * The event takes its tps and createdAt from the stored row, not from the request, so it
     * reflects what the database recorded.
     */
    private void logDomainCreated(String type, MelsarenLocalRecord row, BridgeRequest request, String extraTime) {
        openLogs.append(OpenLogEvent.create(
                type,
                request.appId(),
                "storage.local",
                row.createdTps(),
                "",
                "created",
                OpenLogEvent.jsonDetails(
                        "requestId", request.id(),
                        "id", row.id(),
                        "createdAt", row.createdAt(),
                        "createdTps", row.createdTps(),
                        "time", extraTime
                )
        ));
    }

    private static String storedJson(MelsarenLocalRecord row) {
        // Same splice as in get: the leading brace is dropped so "stored":true becomes the first
        // field.
        return "{\"stored\":true," + rowJson(row).substring(1);
    }

    private static String rowJson(MelsarenLocalRecord row) {
        // Every metadata field is escaped, but recordJson is embedded raw because it is already a
        // JSON object.
        return "{\"id\":\"" + MelsarenStorageJson.escape(row.id()) + "\",\"createdAt\":\"" + MelsarenStorageJson.escape(row.createdAt())
                + "\",\"createdTps\":\"" + MelsarenStorageJson.escape(row.createdTps()) + "\",\"updatedAt\":\"" + MelsarenStorageJson.escape(row.updatedAt())
                + "\",\"updatedTps\":\"" + MelsarenStorageJson.escape(row.updatedTps()) + "\",\"record\":" + row.recordJson() + "}";
    }

    private static String firstString(String json, String firstKey, String secondKey) {
        String value = MelsarenStorageJson.string(json, firstKey);
        // The second key is read only when the first is blank or absent.
        return value.isBlank() ? MelsarenStorageJson.string(json, secondKey) : value;
    }
}
