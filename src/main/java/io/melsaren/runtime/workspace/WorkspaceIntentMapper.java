/*
 * Turns a free-text workspace command into a WorkspaceIntentPlan by trying fixed rules in order,
 * where the first match wins: an "open" prefix, a bare app id or name, a few invoice, task and
 * report phrases, and a generic interpreter fallback. Each plan carries a small intent block built
 * by idel, the chosen open mode and a timestamp taken once per call.
 */
package io.melsaren.runtime.workspace;

import io.melsaren.runtime.tps.MelsarenTps;

import java.util.Locale;

public final class WorkspaceIntentMapper {
    private final WorkspaceAppRegistry registry;

    public WorkspaceIntentMapper(WorkspaceAppRegistry registry) {
        // A null registry falls back to the enterprise defaults, so every later lookup has a
        // registry to query.
        this.registry = registry == null ? WorkspaceAppRegistry.enterpriseDefaults() : registry;
    }

    public WorkspaceIntentPlan plan(String raw) {
        return plan(raw, WorkspaceOpenMode.FLOATING_CARD);
    }

    public WorkspaceIntentPlan plan(String raw, WorkspaceOpenMode preferredOpenMode) {
        // Null and whitespace-only input both end up blank and are rejected, so the rules below
        // always see non-empty trimmed text.
        String command = raw == null ? "" : raw.trim();
        if (command.isBlank()) {
            throw new IllegalArgumentException("Workspace intent command is required");
        }
        WorkspaceOpenMode mode = preferredOpenMode == null ? WorkspaceOpenMode.FLOATING_CARD : preferredOpenMode;
        String lower = command.toLowerCase(Locale.ROOT);
        String tps = MelsarenTps.now();
        // Matching uses the lowercased copy, but the app name is cut from the original command at
        // index 5 (the length of "open "), so "Open Invoices" passes "Invoices" with its casing
        // kept.
        if (lower.startsWith("open ")) {
            WorkspaceAppDefinition app = resolveApp(command.substring(5));
            return openPlan(command, app, mode, tps);
        }
        // A bare command such as "tasks" opens an app when it equals an app id or equals an app
        // name ignoring case; this runs before the phrase rules, so an app named like a phrase
        // wins.
        for (WorkspaceAppDefinition app : registry.all()) {
            if (lower.equals(app.id()) || lower.equals(app.name().toLowerCase(Locale.ROOT))) {
                return openPlan(command, app, mode, tps);
            }
        }
        if (lower.startsWith("create invoice for ")) {
            String customer = command.substring("create invoice for ".length()).trim();
            return new WorkspaceIntentPlan(command, "invoice.create", "invoices", "Create draft invoice", idel("invoice.create", "customer", customer, "status", "draft"), mode, false, false, tps);
        }
        if (lower.startsWith("create task for ")) {
            String owner = command.substring("create task for ".length()).trim();
            return new WorkspaceIntentPlan(command, "task.create", "tasks", "Create task", idel("task.create", "assignee", owner, "status", "draft"), mode, false, false, tps);
        }
        if (lower.contains("pending approvals")) {
            return new WorkspaceIntentPlan(command, "task.search", "tasks", "Show pending approvals", idel("task.search", "status", "pending_approval", "view", "approvals"), mode, false, false, tps);
        }
        if (lower.contains("failed payments")) {
            // The range is "yesterday" only when that word appears anywhere in the command,
            // otherwise "recent".
            return new WorkspaceIntentPlan(command, "report.query", "reports", "Find failed payments", idel("report.query", "metric", "failed_payments", "range", lower.contains("yesterday") ? "yesterday" : "recent"), mode, false, false, tps);
        }
        if (lower.contains("monthly report")) {
            return new WorkspaceIntentPlan(command, "report.generate", "reports", "Generate monthly report", idel("report.generate", "period", "current_month", "format", "workspace_card"), mode, true, false, tps);
        }
        // Anything unmatched goes to the assistant; a delete, refund, pay, approve or disable
        // prefix sets the last flag and switches the block mode from "free" to "strict".
        boolean dangerous = lower.startsWith("delete ") || lower.startsWith("refund ") || lower.startsWith("pay ") || lower.startsWith("approve ") || lower.startsWith("disable ");
        return new WorkspaceIntentPlan(command, "assistant.interpret", "assistant", dangerous ? "Review sensitive intent" : "Interpret intent", idel("assistant.interpret", "command", command, "mode", dangerous ? "strict" : "free"), mode, true, dangerous, tps);
    }

    /**
     * Tries three lookups in turn: the registry's own find, then an exact name ignoring case, then
     * the app's matches check; the first hit wins, and with none the exception quotes the
     * untrimmed value.
     */
    private WorkspaceAppDefinition resolveApp(String value) {
        String query = value == null ? "" : value.trim();
        return registry.find(query)
                .or(() -> registry.all().stream().filter(app -> app.name().equalsIgnoreCase(query)).findFirst())
                .or(() -> registry.all().stream().filter(app -> app.matches(query)).findFirst())
                .orElseThrow(() -> new IllegalArgumentException("Unknown workspace app in command: " + value));
    }

    private static WorkspaceIntentPlan openPlan(String raw, WorkspaceAppDefinition app, WorkspaceOpenMode mode, String tps) {
        return new WorkspaceIntentPlan(raw, "app.open", app.id(), "Open " + app.name(), idel("app.open", "app", app.id(), "mode", mode.id()), mode, false, false, tps);
    }

    /**
     * Pairs are read as key, value; for example ("app.open", "app", "tasks", "mode",
     * "floating_card") yields an "intent app.open {" line, two quoted key lines and a closing
     * brace. An odd count would index past the array.
     */
    private static String idel(String intent, String... keyValues) {
        StringBuilder out = new StringBuilder("intent ").append(intent).append(" {\n");
        for (int i = 0; i < keyValues.length; i += 2) {
            out.append("  ").append(keyValues[i]).append(" = \"").append(escapeIdel(keyValues[i + 1])).append("\"\n");
        }
        return out.append('}').toString();
    }

    private static String escapeIdel(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for each quote
        // is not doubled again; null becomes an empty string.
        return (value == null ? "" : value).replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
