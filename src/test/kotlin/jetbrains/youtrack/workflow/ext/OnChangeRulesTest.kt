/*
 * Checks on-change rules attached with no project given. Each test attaches a workflow built by
 * onChange from a guard string and an action string, then makes or updates issues and reads back
 * the fields, messages and errors the server returns. Every guard starts with marked(), so a rule
 * fires only on its own test's issues. The tests cover setting fields, guards, detaching, change
 * tracking, script helpers, ctx requirements and errors thrown inside an action.
 */
package jetbrains.youtrack.workflow.ext

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.Api
import testsupport.Issues
import testsupport.Workflows.onChange

/** Each rule acts only on issues whose summary holds its test's marker, so tests don't meet. */
class OnChangeRulesTest {
    /**
     * Builds a JavaScript guard clause that is true when the marker appears anywhere in the
     * summary, e.g. "[sets] new" matches "[sets]".
     */
    private fun marked(marker: String) = "ctx.issue.summary.indexOf('$marker') >= 0"

    @Test
    fun `an attached rule sets a field when an issue is made and when a field changes`() {
        Issues.attach("on-change-sets", mapOf("set-type" to onChange("Type by priority",
            guard = marked("[sets]") + " && ctx.issue.isChanged('Priority')",
            action = "ctx.issue.fields.Type = ctx.issue.fields.Priority.name == 'Critical' ? 'Bug' : 'Task';")))
        // Setting Priority on create counts as a change, so the rule runs at once; Normal is not
        // Critical, which gives Task.
        val created = Issues.create("[sets] new", mapOf("Priority" to "Normal")).json
        assertEquals("Task", created["fields"]["Type"].asText())
        // Changing Priority to Critical runs the rule again and turns Type into Bug.
        val changed = Issues.update(created["id"].asText(), mapOf("Priority" to "Critical")).json
        assertEquals("Bug", changed["fields"]["Type"].asText())
    }

    @Test
    fun `a rule whose guard fails does not run, and a detached workflow's rules do not run`() {
        // The returned id is the attached workflow's. The detach below uses the DEMO project, so
        // the test relies on attach with no project using DEMO.
        val id = Issues.attach("on-change-guarded", mapOf("guarded" to onChange("Guarded",
            guard = marked("[guarded]") + " && ctx.issue.fields.Priority !== null", action = "ctx.issue.fields.Type = 'Feature';")))
        // With no Priority the guard fails and Type stays null.
        assertEquals("null", Issues.create("[guarded] no priority").json["fields"]["Type"].toString())
        assertEquals("Feature", Issues.create("[guarded] with priority", mapOf("Priority" to "Minor")).json["fields"]["Type"].asText())
        Api.delete("admin/projects/DEMO/workflows/$id")
        // After the detach, the same input that gave Feature above leaves Type null.
        assertEquals("null", Issues.create("[guarded] detached", mapOf("Priority" to "Minor")).json["fields"]["Type"].toString())
    }

    @Test
    fun `what changed and the issue's project are seen by the rule`() {
        Issues.attach("on-change-sees", mapOf("sees" to onChange("Sees",
            guard = marked("[sees]") + " && ctx.issue.isChanged('Priority')",
            action = "ctx.issue.description = 'from ' + ctx.issue.oldValue('Priority') + ' (+' + ctx.issue.added('Priority').size + ') in ' + ctx.issue.project.name;")))
        val created = Issues.create("[sees] one", mapOf("Priority" to "Minor")).json
        // On create the old Priority is null and one value was added; the project name comes from
        // the default project, Demo project.
        assertEquals("from null (+1) in Demo project", created["description"].asText())
        // An update from Minor to Major shows Minor as the old value and still one added value.
        assertEquals("from Minor (+1) in Demo project", Issues.update(created["id"].asText(), mapOf("Priority" to "Major")).json["description"].asText())
        // This issue is made without a Priority, so the rule first runs at the update below, where
        // the old value is null.
        val first = Issues.create("[sees] two").json["id"].asText()
        assertEquals("from null (+1) in Demo project", Issues.update(first, mapOf("Priority" to "Normal")).json["description"].asText())
    }

    @Test
    fun `script helpers - failed assertion, required field, message, localize and the workflow user`() {
        // One workflow holds three rules, each bound to its own marker so that only one runs per
        // issue.
        Issues.attach("on-change-helpers", mapOf(
            "asserts" to onChange("Asserts", guard = marked("[assert]"), action = "checkCondition(false, 'Not allowed here');"),
            "requires" to onChange("Requires", guard = marked("[require]"),
                action = "Packages.jetbrains.youtrack.workflow.model.Assertion.require(ctx.issue, 'Type', null);"),
            "tells" to onChange("Tells", guard = marked("[message]"),
                action = "message(localize('Hello_{0}', [ctx.issue.summary])); ctx.issue.fields.Assignee = getWorkflowUser();")))

        val asserted = Issues.create("[assert] one")
        assertEquals(400, asserted.status)
        assertEquals("Not allowed here", asserted.json["error_description"].asText())
        // error_rule_name joins the workflow name and the rule name with a slash.
        assertEquals("on-change-helpers/asserts", asserted.json["error_rule_name"].asText())

        val required = Issues.create("[require] one")
        assertEquals(400, required.status)
        // Assertion.require puts the missing field's name in error_field; giving Type below lets
        // the same rule pass.
        assertEquals("Type", required.json["error_field"].asText())
        assertEquals(200, Issues.create("[require] two", mapOf("Type" to "Task")).status)

        val told = Issues.create("[message] one").json
        // localize fills {0} from the list, so the message is the key with the summary in place,
        // "Hello_[message] one".
        assertEquals(listOf("Hello_[message] one"), told["messages"].map { it.asText() })
        assertTrue(told["fields"]["Assignee"].asText().startsWith("workflow_user_"))
    }

    @Test
    fun `a rule's ctx holds its required field values and entities under their keys, and the current user`() {
        // The requirements object puts each resolved entity into ctx under its key: Prio is the
        // Priority field with Low bound to its Minor value, Lead is the user jane, and Dep is the
        // Depend link type. ctx.currentUser is whoever makes the issue.
        Issues.attach("on-change-ctx", mapOf("ctx" to onChange("Ctx", guard = marked("[ctx]"),
            action = "ctx.issue.fields.Priority = ctx.Prio.Low; ctx.issue.fields.Assignee = ctx.Lead; ctx.issue.description = ctx.currentUser.login + ' ' + ctx.Dep.name;",
            requirements = "{Prio: {type: entities.EnumField.fieldType, name: 'Priority', Low: {name: 'Minor'}}, Lead: {type: entities.User, login: 'jane'}, " +
                "Dep: {type: entities.IssueLinkPrototype, name: 'Depend', outward: 'depends on'}}")))
        // Made as john with Priority Major; the rule then sets Priority to Minor and Assignee to
        // jane, and writes "john Depend" as the description.
        val fields = Issues.create("[ctx] one", mapOf("Priority" to "Major"), user = "john").json
        assertEquals(listOf("Minor", "jane", "john Depend"), listOf(fields["fields"]["Priority"].asText(), fields["fields"]["Assignee"].asText(), fields["description"].asText()))
    }

    @Test
    fun `an error inside an action comes back with the rule's name`() {
        // An uncaught JavaScript error must fail the request with 400, and the description must
        // name both the workflow/rule pair and the error text.
        Issues.attach("on-change-throws", mapOf("throws" to onChange("Throws", guard = marked("[throws]"), action = "throw new Error('kaboom');")))
        val answer = Issues.create("[throws] one")
        assertEquals(400, answer.status)
        val text = answer.json["error_description"].asText()
        assertTrue(text.contains("on-change-throws/throws") && text.contains("kaboom"), text)
    }
}
