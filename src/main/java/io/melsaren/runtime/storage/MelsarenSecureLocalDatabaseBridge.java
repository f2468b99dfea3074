/*
 * Exposes one app's secure local database to bridge requests, answering each storage.secure action
 * with a JSON text reply. handle first checks that the request belongs to the database's app, then
 * picks a per-action method by action name. Each method reads its arguments from the request's
 * args JSON through MelsarenStorageJson, calls the database, appends an open-log event and builds
 * the reply by string concatenation. Row replies share rowJson, and get and storedJson add a
 * leading flag field by splicing it onto that output.
 */
package io.melsaren.runtime.storage;

import io.melsaren.runtime.bridge.BridgeHandler;
import io.melsaren.runtime.bridge.BridgeRequest;
import io.melsaren.runtime.bridge.BridgeResponse;
import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;

import java.util.List;
import java.util.UUID;

public final class MelsarenSecureLocalDatabaseBridge implements BridgeHandler {
    private final MelsarenSecureLocalDatabase database;
    private final OpenLogWriter openLogs;

    public MelsarenSecureLocalDatabaseBridge(MelsarenSecureLocalDatabase database) {
        this(database, OpenLogWriter.noop());
    }

    public MelsarenSecureLocalDatabaseBridge(MelsarenSecureLocalDatabase database, OpenLogWriter openLogs) {
        this.database = database;
        // A null writer is swapped for the no-op writer, so log can append without a null check.
        this.openLogs = openLogs == null ? OpenLogWriter.noop() : openLogs;
    }

    @Override
    public BridgeResponse handle(BridgeRequest request) {
        // The app check runs before any action, so a request for another app, or one with no app
        // id, gets an error and never reaches the database.
        if (!database.appId().equals(request.appId())) {
            return BridgeResponse.error(
                    request.id(),
                    "storage.secure.app_mismatch",
                    "Secure storage database app id does not match bridge request."
            );
        }
        try {
            // "set" and "upsert" are aliases for the same method; any other unmatched name becomes
            // an action_unknown error rather than an exception.
            return switch (request.action()) {
                case "insert" -> insert(request);
                case "set", "upsert" -> upsert(request);
                case "get" -> get(request);
                case "list" -> list(request);
                case "delete" -> delete(request);
                case "clear" -> clear(request);
                case "reset" -> reset(request);
                case "export" -> export(request);
                case "import" -> importData(request);
                case "quota" -> quota(request);
                default -> BridgeResponse.error(
                        request.id(),
                        "storage.secure.action_unknown",
                        "Unknown storage.secure action: " + request.action()
                );
            };
        } catch (MelsarenLocalDatabaseException e) {
            // Only MelsarenLocalDatabaseException is turned into an error reply, with its own code;
            // any other runtime exception leaves handle uncaught.
            return BridgeResponse.error(request.id(), e.code(), e.getMessage());
        }
    }

    private BridgeResponse insert(BridgeRequest request) {
        String table = MelsarenStorageJson.requiredString(request.argsJson(), "table");
        String id = MelsarenStorageJson.string(request.argsJson(), "id");
        // A blank id gets a generated one: "row_" plus the UUID's 32 hex digits with dashes
        // removed, 36 characters in all. A given id goes straight to upsert, so insert with an
        // existing id overwrites that row.
        if (id.isBlank()) {
            id = "row_" + UUID.randomUUID().toString().replace("-", "");
        }
        String record = MelsarenStorageJson.requiredObject(request.argsJson(), "record");
        MelsarenLocalRecord row = database.upsert(table, id, record, "", request.tps());
        log("storage.secure.written", request, table, row.id(), "inserted");
        return BridgeResponse.ok(request.id(), storedJson(row));
    }

    private BridgeResponse upsert(BridgeRequest request) {
        String table = MelsarenStorageJson.requiredString(request.argsJson(), "table");
        // Unlike insert, upsert requires the caller to name the id.
        String id = MelsarenStorageJson.requiredString(request.argsJson(), "id");
        String record = MelsarenStorageJson.requiredObject(request.argsJson(), "record");
        MelsarenLocalRecord row = database.upsert(table, id, record, "", request.tps());
        log("storage.secure.written", request, table, row.id(), "stored");
        return BridgeResponse.ok(request.id(), storedJson(row));
    }

    private BridgeResponse get(BridgeRequest request) {
        String table = MelsarenStorageJson.requiredString(request.argsJson(), "table");
        String id = MelsarenStorageJson.requiredString(request.argsJson(), "id");
        MelsarenLocalRecord row = database.get(table, id);
        // The read is logged whether or not the row exists; the result field tells "missing" from
        // "read".
        log("storage.secure.read", request, table, id, row == null ? "missing" : "read");
        if (row == null) {
            return BridgeResponse.ok(request.id(), "{\"found\":false}");
        }
        // substring(1) drops rowJson's opening brace so the flag joins the same object:
        // "{\"id\":\"a\",...}" becomes "{\"found\":true,\"id\":\"a\",...}".
        return BridgeResponse.ok(request.id(), "{\"found\":true," + rowJson(row).substring(1));
    }

    private BridgeResponse list(BridgeRequest request) {
        String table = MelsarenStorageJson.requiredString(request.argsJson(), "table");
        List<MelsarenLocalRecord> rows = database.list(table);
        log("storage.secure.read", request, table, "", "listed");
        // Reply shape is {"table":...,"count":n,"records":[...]}, where count is the size of the
        // same list that fills records.
        StringBuilder out = new StringBuilder("{\"table\":\"")
                .append(MelsarenStorageJson.escape(table))
                .append("\",\"count\":")
                .append(rows.size())
                .append(",\"records\":[");
        for (int i = 0; i < rows.size(); i++) {
            // A comma goes before every element but the first, so an empty table gives
            // "records":[].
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
        database.delete(table, id);
        log("storage.secure.deleted", request, table, id, "deleted");
        // The reply is the same whether or not a row with that id existed.
        return BridgeResponse.ok(request.id(), "{\"deleted\":true}");
    }

    private BridgeResponse clear(BridgeRequest request) {
        String table = MelsarenStorageJson.requiredString(request.argsJson(), "table");
        database.clear(table);
        log("storage.secure.cleared", request, table, "", "cleared");
        return BridgeResponse.ok(request.id(), "{\"cleared\":true}");
    }

    private BridgeResponse reset(BridgeRequest request) {
        database.reset();
        // Reset has no table or id, so the log event carries empty strings for both.
        log("storage.secure.cleared", request, "", "", "reset");
        return BridgeResponse.ok(request.id(), "{\"reset\":true}");
    }

    private BridgeResponse export(BridgeRequest request) {
        // The event is appended before exportJson runs, so it is logged even if the export then
        // throws.
        log("storage.secure.exported", request, "", "", "exported");
        return BridgeResponse.ok(request.id(), database.exportJson());
    }

    private BridgeResponse importData(BridgeRequest request) {
        // The export object may come as "data"; only when that is blank is "export" read, and that
        // one is required.
        String data = MelsarenStorageJson.objectField(request.argsJson(), "data");
        if (data.isBlank()) {
            data = MelsarenStorageJson.requiredObject(request.argsJson(), "export");
        }
        // replace defaults to false when absent and is echoed back in the reply.
        boolean replace = MelsarenStorageJson.bool(request.argsJson(), "replace", false);
        database.importJson(data, replace);
        log("storage.secure.imported", request, "", "", replace ? "replaced" : "imported");
        return BridgeResponse.ok(request.id(), "{\"imported\":true,\"replace\":" + replace + "}");
    }

    private BridgeResponse quota(BridgeRequest request) {
        // Quota is the only action that appends no open-log event.
        return BridgeResponse.ok(
                request.id(),
                "{\"usageBytes\":" + database.usageBytes()
                        + ",\"quotaBytes\":" + database.quotaBytes() + "}"
        );
    }

    /**
     * Every event uses source "storage.secure" and the request's app id and tps; details hold the
     * request id, table and row id.
     */
    private void log(String type, BridgeRequest request, String table, String id, String result) {
        openLogs.append(OpenLogEvent.create(
                type,
                request.appId(),
                "storage.secure",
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

    private static String storedJson(MelsarenLocalRecord row) {
        return "{\"stored\":true," + rowJson(row).substring(1);
    }

    private static String rowJson(MelsarenLocalRecord row) {
        // Metadata strings are escaped, but recordJson is appended as is, so the reply is valid
        // JSON only while the stored record is itself valid JSON.
        return "{\"id\":\"" + MelsarenStorageJson.escape(row.id()) + "\""
                + ",\"createdAt\":\"" + MelsarenStorageJson.escape(row.createdAt()) + "\""
                + ",\"createdTps\":\"" + MelsarenStorageJson.escape(row.createdTps()) + "\""
                + ",\"updatedAt\":\"" + MelsarenStorageJson.escape(row.updatedAt()) + "\""
                + ",\"updatedTps\":\"" + MelsarenStorageJson.escape(row.updatedTps()) + "\""
                + ",\"record\":" + row.recordJson() + "}";
    }
}
