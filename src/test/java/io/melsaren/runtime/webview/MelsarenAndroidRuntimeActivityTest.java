/*
 * Runs the Android runtime activity under Robolectric against a notes package installed into the
 * store the activity reads. The first test takes the WebView the activity creates and its client,
 * then drives that client by hand. It checks the entry URL that was loaded, a bridge call made by
 * navigation whose answer comes back as evaluated JavaScript, served app files with a CSP header,
 * a bridge call made as a resource request, a blocked path traversal, and an unknown bridge
 * module. The second test checks that the activity finishes with a toast when extras are missing
 * or the app is disabled.
 */
package io.melsaren.runtime.webview;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.melsaren.runtime.TestPackages;
import io.melsaren.runtime.packages.JvlPackageManager;
import io.melsaren.runtime.storage.MelsarenLocalDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The runtime's start under Robolectric, on a sample package installed into the activity's store.
 * README: mvn test -Dtest=MelsarenAndroidRuntimeActivityTest
 */
@RunWith(RobolectricTestRunner.class)
public class MelsarenAndroidRuntimeActivityTest {
    /**
     * The melsaren folder in the app's files directory; the bridge insert is later read back from
     * its data subfolder.
     */
    private Path store;

    @Before
    public void installSample() throws Exception {
        store = RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve("melsaren");
        // The package is written to its own temporary directory and installed from there, so the
        // store holds only the installed copy.
        Path pkg = TestPackages.notes("acme.notes", "1.0.0").write(Files.createTempDirectory("pkg"));
        JvlPackageManager.at(store).install(pkg);
    }

    @Test
    public void opensInstalledAppServesFilesAndDispatchesBridgeCalls() throws Exception {
        MelsarenAndroidRuntimeActivity activity = start("acme.notes", "1.0.0");
        // The WebView is taken as the first child of the activity's content view.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertFalse(activity.isFinishing());
        assertEquals("melsaren://acme.notes/app/index.html", shadowOf(webView).getLastLoadedUrl());

        String args = URLEncoder.encode("{\"table\":\"notes\",\"record\":{\"title\":\"Hi\"}}", StandardCharsets.UTF_8);
        // A main-frame navigation to a bridge URL is taken over by the client, which returns true.
        // The result reaches the page as a window.melsaren.receive call that carries the request
        // id from the URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("melsaren://bridge/storage.local/insert?id=r1&args=" + args, true)));
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("window.melsaren && window.melsaren.receive({\"id\":\"r1\",\"ok\":true"));
        // The record written through the bridge lands in the local database under store/data for
        // this app.
        assertEquals("{\"title\":\"Hi\"}", MelsarenLocalDatabase.at(store.resolve("data"), "acme.notes").list("notes").get(0).recordJson());

        // App files are served through request interception with status 200. Their
        // Content-Security-Policy starts by denying everything by default.
        WebResourceResponse entry = client.shouldInterceptRequest(webView, request("melsaren://acme.notes/app/index.html", true));
        assertEquals(200, entry.getStatusCode());
        assertTrue(entry.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'none'"));
        assertTrue(new String(entry.getData().readAllBytes(), StandardCharsets.UTF_8).contains("Notes 1.0.0"));

        // Bridge calls also work as non-main-frame resource requests, and the JSON answer is
        // returned as the response body instead of evaluated script.
        WebResourceResponse call = client.shouldInterceptRequest(webView, request("melsaren://bridge/network/fetch?id=r2&args="
                + URLEncoder.encode("{\"url\":\"https://example.com\"}", StandardCharsets.UTF_8), false));
        assertTrue(new String(call.getData().readAllBytes(), StandardCharsets.UTF_8).contains("\"ok\":true"));
        // A path that climbs out of the app folder gets a 403 response instead of a file.
        assertEquals(403, client.shouldInterceptRequest(webView, request("melsaren://acme.notes/app/../../../registry.jsonl", false)).getStatusCode());
        // Camera is not a known bridge module, so the script sent back carries the
        // bridge.module_unknown error.
        client.shouldOverrideUrlLoading(webView, request("melsaren://bridge/camera/open?id=r3", true));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("bridge.module_unknown"));
    }

    @Test
    public void refusesMissingExtrasAndDisabledApps() {
        // Without appId and version extras, the activity finishes during setup and shows a toast
        // saying extras are required.
        assertTrue(start(null, null).isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("extras are required"));

        JvlPackageManager.at(store).disable("acme.notes", "1.0.0");
        assertTrue(start("acme.notes", "1.0.0").isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("disabled"));
    }

    /**
     * Extras are added only when appId is given, so a null appId yields an intent with no extras
     * at all. Setup drives the activity through its create, start and resume steps.
     */
    private static MelsarenAndroidRuntimeActivity start(String appId, String version) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MelsarenAndroidRuntimeActivity.class);
        if (appId != null) {
            intent.putExtra("appId", appId).putExtra("version", version);
        }
        return Robolectric.buildActivity(MelsarenAndroidRuntimeActivity.class, intent).setup().get();
    }

    /**
     * A minimal request stub: only the URL and the main-frame flag vary, and every request is a
     * GET without headers that is neither a redirect nor user-initiated.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
