/*
 * Checks the decisions MelsarenRuntimeWebViewClient makes without a real WebView, for navigations
 * and for resource requests sorted by CSP kind. Each test installs the notes package, opens an app
 * session on it, and builds a client for container c1 of acme.notes under a given policy. Every
 * decision is written to one log file. The packaged-app policy loads only the app's own files and
 * assets, dispatches bridge URLs, and blocks traversal, other apps and the web. The
 * developer-preview policy also allows the exact origins it lists. The tests also cover the CSP
 * texts each policy produces, and building a client for another app's container fails.
 */
package io.melsaren.runtime.webview;

import io.melsaren.runtime.TestPackages;
import io.melsaren.runtime.app.MelsarenAppSession;
import io.melsaren.runtime.app.MelsarenResolvedUrl;
import io.melsaren.runtime.openlogs.OpenLogWriter;
import io.melsaren.runtime.packages.JvlInstalledAppRepository;
import io.melsaren.runtime.packages.JvlPackageManager;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static io.melsaren.runtime.webview.MelsarenCspResourceKind.CONNECT;
import static io.melsaren.runtime.webview.MelsarenCspResourceKind.IMAGE;
import static io.melsaren.runtime.webview.MelsarenCspResourceKind.SCRIPT;
import static io.melsaren.runtime.webview.MelsarenNavigationAction.BLOCK;
import static io.melsaren.runtime.webview.MelsarenNavigationAction.DISPATCH_BRIDGE;
import static io.melsaren.runtime.webview.MelsarenNavigationAction.LOAD_ANDROID_ASSET;
import static io.melsaren.runtime.webview.MelsarenNavigationAction.LOAD_APP;
import static io.melsaren.runtime.webview.MelsarenNavigationAction.LOAD_ASSET;
import static io.melsaren.runtime.webview.MelsarenNavigationAction.LOAD_DEVELOPMENT_ORIGIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class MelsarenRuntimeWebViewClientTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MelsarenAppSession session;
    /**
     * Shared log file; the first test reads it back and expects one line per decision, in call
     * order.
     */
    private Path log;

    @Before
    public void installNotes() throws Exception {
        Path store = temp.newFolder("store").toPath();
        Path pkg = TestPackages.notes("acme.notes", "1.0.0").write(temp.newFolder("packages").toPath());
        JvlPackageManager.at(store).install(pkg);
        session = new MelsarenAppSession(JvlInstalledAppRepository.load(store, "acme.notes", "1.0.0"));
        log = temp.getRoot().toPath().resolve("openlogs.jsonl");
    }

    /**
     * The container is tied to acme.notes, which matches the session.
     */
    private MelsarenRuntimeWebViewClient client(MelsarenWebViewPolicy policy) {
        return MelsarenRuntimeWebViewClient.forContainer(new MelsarenWebViewContainer("c1", "acme.notes", policy), session,
                OpenLogWriter.to(log));
    }

    private MelsarenNavigationAction navigate(MelsarenRuntimeWebViewClient client, String url) {
        return client.handleNavigation(URI.create(url)).action();
    }

    @Test
    public void packagedAppLoadsItsOwnFilesDispatchesBridgeCallsAndLogsEveryDecision() throws Exception {
        MelsarenRuntimeWebViewClient client = client(MelsarenWebViewPolicy.packagedApp());
        MelsarenNavigationDecision entry = client.handleNavigation(URI.create("melsaren://acme.notes/app/index.html"));
        assertEquals(LOAD_APP, entry.action());
        assertTrue(Files.readString(entry.resolvedUrl().file()).contains("Notes 1.0.0"));
        // App files are loaded by the WebView itself, so the client does not override them. Bridge
        // dispatches, checked below, are overridden.
        assertFalse(client.shouldOverride(entry));
        assertEquals(LOAD_ASSET, navigate(client, "melsaren://acme.notes/meta/icon.visig.json"));

        // The percent-encoded args in the query decode to {}, and the id parameter becomes the
        // request id.
        URI bridge = URI.create("melsaren://bridge/storage.local/insert?id=r1&args=%7B%7D");
        MelsarenNavigationDecision call = client.handleNavigation(bridge);
        MelsarenResolvedUrl resolved = call.resolvedUrl();
        assertEquals(DISPATCH_BRIDGE, call.action());
        assertTrue(client.shouldOverride(call));
        assertEquals(List.of("storage.local", "insert", "r1", "{}"),
                List.of(resolved.module(), resolved.action(), resolved.requestId(), resolved.argsJson()));
        // A bridge URL is allowed as a connect resource but not as a script source.
        assertTrue(client.handleResourceRequest(CONNECT, bridge).allowed());
        assertFalse(client.handleResourceRequest(SCRIPT, bridge).allowed());

        // Each of these is blocked: a path that climbs out of app into the store, another app's
        // host, and a plain web URL.
        for (String url : List.of("melsaren://acme.notes/app/../../../registry.jsonl", "melsaren://other.app/app/index.html",
                "https://example.com/")) {
            assertEquals(url, BLOCK, navigate(client, url));
        }
        // About:blank counts as an app load. Data URIs pass as images but not as scripts.
        assertEquals(LOAD_APP, navigate(client, "about:blank"));
        assertTrue(client.handleResourceRequest(IMAGE, URI.create("data:image/png;base64,AAAA")).allowed());
        assertFalse(client.handleResourceRequest(SCRIPT, URI.create("data:text/javascript,alert(1)")).allowed());

        List<String> lines = Files.readAllLines(log);
        // Eleven decisions in call order: three allowed navigations, two resource checks on the
        // bridge URL, three blocked navigations, about:blank, then the two data URI checks. The
        // regex keeps only the type value of each line.
        assertEquals(List.of("navigation.allowed", "navigation.allowed", "navigation.allowed", "resource.allowed", "resource.blocked",
                "navigation.blocked", "navigation.blocked", "navigation.blocked", "navigation.allowed", "resource.allowed",
                "resource.blocked"), lines.stream().map(line -> line.replaceAll(".*\"type\":\"([^\"]+)\".*", "$1")).toList());
        // The third line is the bridge dispatch, and it records the app id, the result and the
        // container id.
        assertTrue(lines.get(2), lines.get(2).contains("\"appId\":\"acme.notes\"") && lines.get(2).contains("\"result\":\"dispatch_bridge\"")
                && lines.get(2).contains("\"containerId\":\"c1\""));
    }

    @Test
    public void developerPreviewAllowsOnlyItsListedOrigins() {
        MelsarenWebViewPolicy policy = MelsarenWebViewPolicy.developerPreview(List.of("https://dev.example:8443"));
        MelsarenRuntimeWebViewClient client = client(policy);
        // Host case is ignored, since upper-case DEV.example matches. The port must match exactly,
        // so the same host without 8443 is blocked.
        assertEquals(LOAD_DEVELOPMENT_ORIGIN, navigate(client, "https://DEV.example:8443/app"));
        assertEquals(BLOCK, navigate(client, "https://dev.example/app"));
        assertTrue(client.handleResourceRequest(CONNECT, URI.create("https://dev.example:8443/api")).allowed());
        assertFalse(client.handleResourceRequest(CONNECT, URI.create("https://evil.example/api")).allowed());
        // The listed origin is appended to connect-src after melsaren: in the policy's CSP text.
        assertTrue(policy.contentSecurityRules().metaPolicy().endsWith("connect-src melsaren: https://dev.example:8443"));
    }

    @Test
    public void refusesOtherUrlsAndAnotherAppsContainer() {
        MelsarenRuntimeWebViewClient client = client(MelsarenWebViewPolicy.packagedApp());
        // Each is blocked: the manifest outside app/, a missing app file, a bridge URL without an
        // action, a device file URL, javascript:, about:srcdoc, and two escapes from the Android
        // asset folder, one raw and one percent-encoded.
        for (String url : List.of("melsaren://acme.notes/manifest.json", "melsaren://acme.notes/app/missing.html",
                "melsaren://bridge/storage.local", "file:///sdcard/notes.txt", "javascript:alert(1)", "about:srcdoc",
                "file:///android_asset/../../data/data/notes.db", "file:///android_asset/%2E%2E/notes.db")) {
            assertEquals(url, BLOCK, navigate(client, url));
        }
        // A plain file inside the Android asset folder loads. The same traversal used as an image
        // resource is refused.
        assertEquals(LOAD_ANDROID_ASSET, navigate(client, "file:///android_asset/index.html"));
        assertFalse(client.handleResourceRequest(IMAGE, URI.create("file:///android_asset/../../data/data/icon.png")).allowed());
        String csp = MelsarenContentSecurityRules.packagedApp().metaPolicy();
        // The packaged-app CSP lets scripts come from the page itself, melsaren: and file:, and
        // allows connections only to melsaren:.
        assertTrue(csp, csp.contains("script-src 'self' melsaren: file:; ") && csp.endsWith("connect-src melsaren:"));
        // A container bound to other.app cannot be paired with the acme.notes session.
        assertThrows(IllegalArgumentException.class, () -> MelsarenRuntimeWebViewClient.forContainer(
                new MelsarenWebViewContainer("c2", "other.app", MelsarenWebViewPolicy.packagedApp()), session, OpenLogWriter.to(log)));
    }
}
