/*
 * Exercises the clipboard, network and sensitive-file audit bridges. Each test sends requests
 * through BridgeHandler.handle with an OpenLogWriter pointed at a temporary openlogs.jsonl file.
 * It then checks two things: the returned JSON reports the call as audited but not performed, and
 * the log holds the expected event type, permission and detail. Refused requests must return an
 * error code and leave the log file uncreated.
 */
package io.melsaren.runtime.audit;

import io.melsaren.runtime.bridge.BridgeHandler;
import io.melsaren.runtime.bridge.BridgeRequest;
import io.melsaren.runtime.bridge.BridgeResponse;
import io.melsaren.runtime.openlogs.OpenLogWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MelsarenAuditBridgesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * A fresh writer is made on each call, but every writer targets the same file, so lines from
     * all calls in a test accumulate in order.
     */
    private OpenLogWriter logs() {
        return OpenLogWriter.to(log());
    }

    private Path log() {
        return temp.getRoot().toPath().resolve("openlogs.jsonl");
    }

    /**
     * Uses a fixed request id and app id, and an empty value for the request's final field.
     */
    private static BridgeResponse call(BridgeHandler bridge, String module, String action, String args) {
        return bridge.handle(new BridgeRequest("r1", "acme.notes", module, action, args, ""));
    }

    /**
     * These are substring checks on the raw JSON line, and the line itself is the failure message,
     * so a mismatch shows what was logged.
     */
    private static void assertLine(String line, String type, String permission, String detail) {
        assertTrue(line, line.contains("\"type\":\"" + type + "\"") && line.contains("\"permission\":\"" + permission + "\"")
                && line.contains(detail));
    }

    @Test
    public void clipboardReadAndWriteAreLoggedWithTheTextLengthOnly() throws IOException {
        MelsarenClipboardAuditBridge bridge = new MelsarenClipboardAuditBridge(logs());
        BridgeResponse read = call(bridge, "clipboard", "read", "{}");
        BridgeResponse write = call(bridge, "clipboard", "write", "{\"text\":\"secret pin 4321\"}");

        assertEquals("{\"audited\":true,\"performed\":false,\"text\":\"\"}", read.resultJson());
        assertEquals("{\"audited\":true,\"performed\":false,\"textLength\":15}", write.resultJson());
        List<String> lines = Files.readAllLines(log());
        assertEquals(2, lines.size());
        assertLine(lines.get(0), "clipboard.read.requested", "clipboard.read", "\"action\":\"read\"");
        assertLine(lines.get(1), "clipboard.write.requested", "clipboard.write", "\"textLength\":\"15\"");
        assertFalse(Files.readString(log()).contains("secret"));
        // The clipboard.write module wins over a read action; "value" stands in for a missing "text".
        assertTrue(call(bridge, "clipboard.write", "read", "{\"value\":\"abc\"}").resultJson().contains("\"textLength\":3"));
    }

    @Test
    public void clipboardRefusesAnUnknownAction() {
        BridgeResponse response = call(new MelsarenClipboardAuditBridge(logs()), "clipboard", "readAll", "{}");
        assertEquals("clipboard.action_unknown", response.errorCode());
        // An unknown action is refused before any logging, so the log file does not even exist.
        assertFalse(Files.exists(log()));
    }

    @Test
    public void networkGetAndPostAreLoggedNotPerformed() throws IOException {
        MelsarenNetworkAuditBridge bridge = new MelsarenNetworkAuditBridge(logs());
        BridgeResponse get = call(bridge, "network", "fetch", "{\"url\":\"https://api.example.com/notes?q=1\"}");
        // Here the URL is given under "uri" instead of "url", and the lower-case "post" must come
        // back as POST.
        BridgeResponse post = call(bridge, "network", "fetch", "{\"uri\":\"http://api.example.com/notes\",\"method\":\"post\"}");

        // With no method given, the bridge reports GET and echoes the URL including its query
        // string.
        assertEquals("{\"audited\":true,\"performed\":false,\"method\":\"GET\",\"url\":\"https://api.example.com/notes?q=1\"}",
                get.resultJson());
        assertTrue(post.resultJson().contains("\"method\":\"POST\",\"url\":\"http://api.example.com/notes\""));
        List<String> lines = Files.readAllLines(log());
        assertEquals(2, lines.size());
        assertLine(lines.get(0), "network.call.made", "network", "\"method\":\"GET\"");
        assertLine(lines.get(1), "network.call.made", "network", "\"method\":\"POST\"");
    }

    @Test
    public void networkRefusesMissingOrNonHttpUrlsAndBadMethods() {
        MelsarenNetworkAuditBridge bridge = new MelsarenNetworkAuditBridge(logs());
        // Each of the three refusals has its own error code: a missing URL, a non-HTTP scheme, and
        // a method name outside what the bridge accepts.
        assertEquals("network.url_required", call(bridge, "network", "fetch", "{}").errorCode());
        assertEquals("network.url_invalid", call(bridge, "network", "fetch", "{\"url\":\"ftp://files.example.com/a\"}").errorCode());
        assertEquals("network.method_invalid",
                call(bridge, "network", "fetch", "{\"url\":\"https://a.example\",\"method\":\"M-SEARCH\"}").errorCode());
        assertFalse(Files.exists(log()));
    }

    @Test
    public void filesReadWriteAndCreateAreLoggedWithTheirPermission() throws IOException {
        MelsarenSensitiveFileAuditBridge bridge = new MelsarenSensitiveFileAuditBridge(logs());
        // The content URI is passed through verbatim in both the response and the log detail.
        BridgeResponse read = call(bridge, "files", "read", "{\"uri\":\"content://media/external/images/1\"}");
        assertTrue(call(bridge, "files", "write", "{\"uri\":\"melsaren://app-data/notes.txt\"}").ok());
        assertTrue(call(bridge, "files", "create", "{\"path\":\"notes/today.txt\"}").ok());

        assertEquals("{\"audited\":true,\"performed\":false,\"operation\":\"read\",\"uri\":\"content://media/external/images/1\"}",
                read.resultJson());
        List<String> lines = Files.readAllLines(log());
        assertLine(lines.get(0), "file.sensitive.accessed", "files.read", "content://media/external/images/1");
        assertLine(lines.get(1), "file.sensitive.accessed", "files.write", "melsaren://app-data/notes.txt");
        // create is expected to log two lines, an access under files.write followed by
        // file.created. Indexing from the end keeps the check independent of how many lines come
        // earlier.
        int last = lines.size() - 1;
        assertLine(lines.get(last - 1), "file.sensitive.accessed", "files.write", "\"uri\":\"notes/today.txt\"");
        assertLine(lines.get(last), "file.created", "files.write", "\"uri\":\"notes/today.txt\"");
    }

    @Test
    public void filesRefuseMissingAbsoluteAndParentPaths() {
        MelsarenSensitiveFileAuditBridge bridge = new MelsarenSensitiveFileAuditBridge(logs());
        assertEquals("files.uri_required", call(bridge, "files", "read", "{}").errorCode());
        // The three rejected forms are an absolute path, a melsaren URI containing "..", and a
        // relative path climbing above its start. The URI is the failure message, so the offending
        // case is named.
        for (String uri : List.of("/data/data/acme.notes/secret", "melsaren://app-data/../registry.jsonl", "notes/../../x")) {
            assertEquals(uri, "files.uri_invalid", call(bridge, "files", "read", "{\"uri\":\"" + uri + "\"}").errorCode());
        }
        assertFalse(Files.exists(log()));
    }
}
