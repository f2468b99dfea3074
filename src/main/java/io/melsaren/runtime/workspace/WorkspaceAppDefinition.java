package io.melsaren.runtime.workspace;

import java.util.List;
import java.util.Locale;

public record WorkspaceAppDefinition(String id, String name, List<String> keywords) {
    public WorkspaceAppDefinition {
        keywords = List.copyOf(keywords);
    }

    /**
     * True when the trimmed, lower-cased query is one of the keywords.
     */
    public boolean matches(String query) {
        String normalized = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        return keywords.contains(normalized);
    }
}
