package io.melsaren.runtime.webview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import io.melsaren.runtime.app.MelsarenAppSession;
import io.melsaren.runtime.app.MelsarenResolvedUrl;
import io.melsaren.runtime.audit.MelsarenClipboardAuditBridge;
import io.melsaren.runtime.audit.MelsarenNetworkAuditBridge;
import io.melsaren.runtime.audit.MelsarenSensitiveFileAuditBridge;
import io.melsaren.runtime.bridge.BridgeHandler;
import io.melsaren.runtime.bridge.BridgeRequest;
import io.melsaren.runtime.bridge.BridgeResponse;
import io.melsaren.runtime.openlogs.OpenLogWriter;
import io.melsaren.runtime.packages.JvlInstalledApp;
import io.melsaren.runtime.packages.JvlInstalledAppRepository;
import io.melsaren.runtime.storage.MelsarenLocalDatabase;
import io.melsaren.runtime.storage.MelsarenLocalDatabaseBridge;
import io.melsaren.runtime.storage.MelsarenLocalRecord;
import io.melsaren.runtime.storage.MelsarenSecureLocalDatabase;
import io.melsaren.runtime.storage.MelsarenSecureLocalDatabaseBridge;
import io.melsaren.runtime.storage.MelsarenStorageJson;
import io.melsaren.runtime.storage.MelsarenSystemDatabase;
import io.melsaren.runtime.tps.MelsarenTps;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The runtime's start: opens the installed app named by the "appId" and "version" extras in a
 * WebView, serves its packaged files under the container's policy and dispatches its bridge calls.
 */
public class MelsarenAndroidRuntimeActivity extends Activity {
    private static final Set<String> OPEN_STATUSES = Set.of("installed", "updated", "enabled");

    private final Map<MelsarenAppSession, MelsarenWebViewContainer> containers = new HashMap<>();
    private final Map<String, BridgeHandler> bridges = new HashMap<>();
    private MelsarenAppSession session;
    private MelsarenRuntimeWebViewClient runtimeClient;

    /**
     * One container a session, each under the packaged-app policy.
     */
    public MelsarenWebViewContainer containerFor(MelsarenAppSession session) {
        return containers.computeIfAbsent(session, key -> new MelsarenWebViewContainer(
                "container_" + UUID.randomUUID().toString().replace("-", ""),
                key.app().appId(),
                MelsarenWebViewPolicy.packagedApp()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Path store = getFilesDir().toPath().resolve("melsaren");
        try {
            open(store, openableApp(store, getIntent().getStringExtra("appId"), getIntent().getStringExtra("version")));
        } catch (RuntimeException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private static JvlInstalledApp openableApp(Path store, String appId, String version) {
        if (appId == null || appId.isBlank() || version == null || version.isBlank()) {
            throw new IllegalArgumentException("The appId and version extras are required.");
        }
        JvlInstalledApp app = JvlInstalledAppRepository.load(store, appId, version);
        MelsarenLocalRecord row = MelsarenSystemDatabase.at(store).app(appId, version);
        String status = row == null ? "" : MelsarenStorageJson.string(row.recordJson(), "status");
        if (!OPEN_STATUSES.contains(status)) {
            throw new IllegalStateException("App " + appId + " " + version + " cannot be opened: " + (status.isBlank() ? "not recorded" : status));
        }
        return app;
    }

    private void open(Path store, JvlInstalledApp app) {
        OpenLogWriter openLogs = OpenLogWriter.to(store.resolve("openlogs.jsonl"));
        session = new MelsarenAppSession(app);
        runtimeClient = MelsarenRuntimeWebViewClient.forSession(this, session, openLogs);
        registerBridges(store.resolve("data"), app.appId(), openLogs);

        WebView webView = new WebView(this);
        MelsarenWebViewHostSettings settings = runtimeClient.container().policy().settings();
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(settings.androidAssetFileLoadingAllowed());
        webSettings.setBlockNetworkLoads(settings.networkLoadsBlocked());
        WebView.setWebContentsDebuggingEnabled(settings.webContentsDebuggingEnabled());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return navigate(view, request.getUrl().toString());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return intercept(request.getUrl().toString(), request.isForMainFrame());
            }
        });
        setContentView(webView);
        webView.loadUrl("melsaren://" + app.appId() + "/" + app.packageInfo().entry());
    }

    private void registerBridges(Path dataRoot, String appId, OpenLogWriter openLogs) {
        BridgeHandler clipboard = new MelsarenClipboardAuditBridge(openLogs);
        BridgeHandler files = new MelsarenSensitiveFileAuditBridge(openLogs);
        bridges.put("storage.local", new MelsarenLocalDatabaseBridge(MelsarenLocalDatabase.at(dataRoot, appId), openLogs));
        bridges.put("storage.secure", new MelsarenSecureLocalDatabaseBridge(MelsarenSecureLocalDatabase.at(dataRoot, appId, openLogs), openLogs));
        bridges.put("clipboard", clipboard);
        bridges.put("clipboard.read", clipboard);
        bridges.put("clipboard.write", clipboard);
        bridges.put("network", new MelsarenNetworkAuditBridge(openLogs));
        bridges.put("files", files);
        bridges.put("files.read", files);
        bridges.put("files.write", files);
    }

    private boolean navigate(WebView view, String url) {
        MelsarenNavigationDecision decision = runtimeClient.handleNavigation(uri(url));
        if (decision.action() == MelsarenNavigationAction.DISPATCH_BRIDGE) {
            BridgeResponse reply = dispatch(decision.resolvedUrl());
            view.evaluateJavascript("window.melsaren && window.melsaren.receive(" + reply.toJson() + ")", null);
        }
        return runtimeClient.shouldOverride(decision);
    }

    /**
     * A blocked request gets an empty 403; an allowed melsaren: file or bridge call is answered
     * here; anything else allowed is left to the WebView.
     */
    private WebResourceResponse intercept(String url, boolean mainFrame) {
        URI uri = uri(url);
        MelsarenCspDecision decision = runtimeClient.handleResourceRequest(mainFrame ? MelsarenCspResourceKind.DOCUMENT : kindOf(uri), uri);
        if (!decision.allowed()) {
            return response("text/plain", 403, "Forbidden", Map.of(), new ByteArrayInputStream(new byte[0]));
        }
        if (uri == null || !"melsaren".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        MelsarenResolvedUrl resolved = session.resolve(uri);
        if (resolved.kind() == MelsarenResolvedUrl.Kind.BRIDGE) {
            byte[] body = dispatch(resolved).toJson().getBytes(StandardCharsets.UTF_8);
            return response("application/json", 200, "OK", Map.of(), new ByteArrayInputStream(body));
        }
        try {
            String mime = URLConnection.guessContentTypeFromName(resolved.file().getFileName().toString());
            return response(mime == null ? "application/octet-stream" : mime, 200, "OK",
                    Map.of("Content-Security-Policy", runtimeClient.container().policy().contentSecurityRules().metaPolicy()),
                    Files.newInputStream(resolved.file()));
        } catch (IOException e) {
            return response("text/plain", 404, "Not Found", Map.of(), new ByteArrayInputStream(new byte[0]));
        }
    }

    private BridgeResponse dispatch(MelsarenResolvedUrl call) {
        BridgeHandler handler = bridges.get(call.module());
        if (handler == null) {
            return BridgeResponse.error(call.requestId(), "bridge.module_unknown", "Unknown bridge module: " + call.module());
        }
        try {
            return handler.handle(new BridgeRequest(call.requestId(), session.app().appId(), call.module(), call.action(), call.argsJson(), MelsarenTps.now()));
        } catch (RuntimeException e) {
            return BridgeResponse.error(call.requestId(), "bridge.failed", String.valueOf(e.getMessage()));
        }
    }

    private static WebResourceResponse response(String mime, int status, String reason, Map<String, String> headers, InputStream body) {
        return new WebResourceResponse(mime, "UTF-8", status, reason, headers, body);
    }

    private static MelsarenCspResourceKind kindOf(URI uri) {
        String path = uri == null || uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        String extension = path.substring(path.lastIndexOf('.') + 1);
        return switch (extension) {
            case "html", "htm" -> MelsarenCspResourceKind.DOCUMENT;
            case "js", "mjs" -> MelsarenCspResourceKind.SCRIPT;
            case "css" -> MelsarenCspResourceKind.STYLE;
            case "png", "jpg", "jpeg", "gif", "svg", "webp", "ico" -> MelsarenCspResourceKind.IMAGE;
            case "woff", "woff2", "ttf", "otf" -> MelsarenCspResourceKind.FONT;
            case "mp3", "mp4", "webm", "ogg", "wav" -> MelsarenCspResourceKind.MEDIA;
            default -> MelsarenCspResourceKind.CONNECT;
        };
    }

    /**
     * A URL that java.net.URI refuses is handed on as null, which the policy blocks.
     */
    private static URI uri(String url) {
        try {
            return new URI(url);
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
