/*
 * Holds a fixed, unmodifiable list of workspace app definitions and looks them up by exact id. The
 * default set pairs each app with plural and singular keywords, so WorkspaceAppDefinition.matches
 * accepts either form, for example "invoice" or "invoices".
 */
package io.melsaren.runtime.workspace;

import java.util.List;
import java.util.Optional;

/**
 * The workspace apps that intents can open.
 */
public final class WorkspaceAppRegistry {
    private final List<WorkspaceAppDefinition> apps;

    private WorkspaceAppRegistry(List<WorkspaceAppDefinition> apps) {
        // List.copyOf makes the list unmodifiable, which lets all() hand it out directly.
        this.apps = List.copyOf(apps);
    }

    /**
     * The apps that the mapper's plans name, each with its singular as a keyword.
     */
    public static WorkspaceAppRegistry enterpriseDefaults() {
        return new WorkspaceAppRegistry(List.of(
                new WorkspaceAppDefinition("invoices", "Invoices", List.of("invoices", "invoice")),
                new WorkspaceAppDefinition("tasks", "Tasks", List.of("tasks", "task")),
                new WorkspaceAppDefinition("reports", "Reports", List.of("reports", "report")),
                new WorkspaceAppDefinition("assistant", "Assistant", List.of("assistant"))));
    }

    public Optional<WorkspaceAppDefinition> find(String id) {
        // Matching is exact and case-sensitive, so "Invoices" finds nothing; an unknown id yields
        // an empty Optional.
        return apps.stream().filter(app -> app.id().equals(id)).findFirst();
    }

    public List<WorkspaceAppDefinition> all() {
        return apps;
    }
}
