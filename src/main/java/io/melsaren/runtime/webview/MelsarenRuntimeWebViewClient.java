/*
 * Wraps one container and one app session, runs each navigation and resource request through the
 * container's checks, and writes every decision to an open-log writer before returning it. The
 * constructor ties container and session together by requiring matching app ids, so decisions and
 * log entries name the session's app. Navigation goes through the container's decideNavigation,
 * and resource requests go through the content-security rules of the container's policy.
 * shouldOverride maps a navigation action to the WebView override flag.
 */
package io.melsaren.runtime.webview;

import io.melsaren.runtime.app.MelsarenAppSession;
import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;

import java.net.URI;
import java.util.Locale;
import java.util.Objects;

public final class MelsarenRuntimeWebViewClient {
    private final MelsarenWebViewContainer container;
    private final MelsarenAppSession session;
    private final OpenLogWriter openLogs;

    private MelsarenRuntimeWebViewClient(
            MelsarenWebViewContainer container,
            MelsarenAppSession session,
            OpenLogWriter openLogs
    ) {
        this.container = Objects.requireNonNull(container, "container");
        this.session = Objects.requireNonNull(session, "session");
        // A null writer becomes a no-op writer, so the log calls below need no null check.
        this.openLogs = openLogs == null ? OpenLogWriter.noop() : openLogs;
        // Runs after the null checks; a mismatch throws IllegalArgumentException and no client is
        // built.
        if (!container.appId().equals(session.app().appId())) {
            throw new IllegalArgumentException("Container app id does not match session app id.");
        }
    }

    public static MelsarenRuntimeWebViewClient forSession(
            MelsarenAndroidRuntimeActivity activity,
            MelsarenAppSession session,
            OpenLogWriter openLogs
    ) {
        Objects.requireNonNull(activity, "activity");
        // The container is obtained from the activity for this same session, which the
        // constructor's id check then compares against.
        return new MelsarenRuntimeWebViewClient(activity.containerFor(session), session, openLogs);
    }

    public static MelsarenRuntimeWebViewClient forContainer(
            MelsarenWebViewContainer container,
            MelsarenAppSession session,
            OpenLogWriter openLogs
    ) {
        return new MelsarenRuntimeWebViewClient(container, session, openLogs);
    }

    public MelsarenWebViewContainer container() { return container; }

    public MelsarenNavigationDecision handleNavigation(URI uri) {
        // The short forms log empty actor and tps fields.
        return handleNavigation(uri, "", "");
    }

    public MelsarenNavigationDecision handleNavigation(URI uri, String actor, String tps) {
        MelsarenNavigationDecision decision = container.decideNavigation(uri, session);
        // Logging happens before returning, whether the decision allows or blocks, so every
        // navigation check leaves an event.
        logNavigation(uri, decision, actor, tps);
        return decision;
    }

    public boolean shouldOverrideUrlLoading(URI uri) {
        return shouldOverride(handleNavigation(uri));
    }

    public boolean shouldOverride(MelsarenNavigationDecision decision) {
        Objects.requireNonNull(decision, "decision");
        return switch (decision.action()) {
            // true means the view does not load the URL itself, for blocks and bridge calls alike.
            // The switch has no default, so adding an action constant fails compilation until it
            // is mapped here.
            case BLOCK, DISPATCH_BRIDGE -> true;
            case LOAD_APP, LOAD_ASSET, LOAD_ANDROID_ASSET, LOAD_DEVELOPMENT_ORIGIN -> false;
        };
    }

    public MelsarenCspDecision handleResourceRequest(MelsarenCspResourceKind kind, URI uri) {
        return handleResourceRequest(kind, uri, "", "");
    }

    public MelsarenCspDecision handleResourceRequest(MelsarenCspResourceKind kind, URI uri, String actor, String tps) {
        // The rules are fetched from the container's policy on every call, not cached.
        MelsarenCspDecision decision = container.policy().contentSecurityRules().decide(kind, uri, session);
        logResource(kind, uri, decision, actor, tps);
        return decision;
    }

    private void logNavigation(URI uri, MelsarenNavigationDecision decision, String actor, String tps) {
        // The event name follows allowed(). The action field holds the lower-cased action name,
        // e.g. "load_app", while the details keep "LOAD_APP".
        openLogs.append(
                OpenLogEvent.create(
                        decision.allowed() ? "navigation.allowed" : "navigation.blocked",
                        session.app().appId(),
                        "",
                        tps,
                        actor,
                        decision.action().name().toLowerCase(Locale.ROOT),
                        OpenLogEvent.jsonDetails(
                                "containerId", container.containerId(),
                                "url", uri == null ? "" : uri.toString(),
                                "action", decision.action().name(),
                                "reason", decision.reason()
                        )
                )
        );
    }

    private void logResource(
            MelsarenCspResourceKind kind,
            URI uri,
            MelsarenCspDecision decision,
            String actor,
            String tps
    ) {
        openLogs.append(
                OpenLogEvent.create(
                        decision.allowed() ? "resource.allowed" : "resource.blocked",
                        session.app().appId(),
                        "",
                        tps,
                        actor,
                        decision.allowed() ? "allowed" : "blocked",
                        OpenLogEvent.jsonDetails(
                                "containerId", container.containerId(),
                                "kind", kind == null ? "" : kind.name(),
                                "url", uri == null ? "" : uri.toString(),
                                "reason", decision.reason()
                        )
                )
        );
    }
}
