/*
 * Tests check that the mapper turns free-text commands into intent plans with the right intent,
 * target app, confirmation and danger flags, and generated IDEL text. One mapper built from the
 * enterprise default registry serves every test.
 */
package io.melsaren.runtime.workspace;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class WorkspaceIntentMapperTest {
    private final WorkspaceIntentMapper mapper = new WorkspaceIntentMapper(WorkspaceAppRegistry.enterpriseDefaults());

    /**
     * The raw command is each assertion's failure message, and the IDEL check requires the "intent
     * <name> {" header plus the expected line indented by two spaces.
     */
    private static void assertPlan(WorkspaceIntentPlan plan, String intent, String appId, boolean confirm, boolean dangerous,
            String idelLine) {
        assertEquals(plan.raw(), intent, plan.intent());
        assertEquals(plan.raw(), appId, plan.appId());
        assertEquals(plan.raw(), confirm, plan.requiresConfirmation());
        assertEquals(plan.raw(), dangerous, plan.dangerous());
        assertTrue(plan.idel(), plan.idel().startsWith("intent " + intent + " {\n") && plan.idel().contains("\n  " + idelLine + "\n"));
    }

    @Test
    public void openCommandsPlanTheAppByNameKeywordOrId() {
        WorkspaceIntentPlan invoices = mapper.plan("open Invoices");
        // One plan is compared in full, fixing the field order: app first, then mode.
        assertEquals("intent app.open {\n  app = \"invoices\"\n  mode = \"floating_card\"\n}", invoices.idel());
        assertPlan(invoices, "app.open", "invoices", false, false, "app = \"invoices\"");
        // The singular "invoice" still resolves to the invoices app, and a bare "tasks" opens its
        // app without the word "open".
        assertPlan(mapper.plan("open invoice"), "app.open", "invoices", false, false, "app = \"invoices\"");
        assertPlan(mapper.plan("tasks"), "app.open", "tasks", false, false, "app = \"tasks\"");
        // An unknown app name and whitespace-only input both throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> mapper.plan("open nothing"));
        assertThrows(IllegalArgumentException.class, () -> mapper.plan("   "));
    }

    @Test
    public void domainCommandsPlanTheirIntentAndSensitiveOnesAreFlagged() {
        // The customer is taken from the text after "for", with its case kept as typed.
        assertPlan(mapper.plan("create invoice for ACME"), "invoice.create", "invoices", false, false, "customer = \"ACME\"");
        assertPlan(mapper.plan("show pending approvals"), "task.search", "tasks", false, false, "status = \"pending_approval\"");
        assertPlan(mapper.plan("failed payments yesterday"), "report.query", "reports", false, false, "range = \"yesterday\"");
        // Generating a report requires confirmation but is not flagged dangerous.
        assertPlan(mapper.plan("monthly report"), "report.generate", "reports", true, false, "period = \"current_month\"");
        // A refund command maps to no domain intent; it falls to assistant.interpret in strict
        // mode, with both flags set.
        assertPlan(mapper.plan("refund order 7"), "assistant.interpret", "assistant", true, true, "mode = \"strict\"");
    }
}
