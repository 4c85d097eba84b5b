/*
 * Checks the state machine rule on one shared project. The machine drives State through Open, In
 * Progress, Fixed and Verified; its enter, exit and transition actions append markers to the
 * description, the fix transition has a guard that wants a Priority, and verify fires after a
 * delay. The tests move issues by command, through the State field resource and by time, then read
 * the state and description back.
 */
package jetbrains.youtrack.workflow.model

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.Api
import testsupport.Issues
import testsupport.Projects
import testsupport.Workflows.ENTITIES

class StateMachineTest {
    companion object {
        /**
         * The project is made and the machine attached on first use, then shared by all tests in
         * the class.
         */
        private val project by lazy {
            Projects.create("SMT", "State", "Priority").also {
                Issues.attach("status-flow", mapOf("flow" to ENTITIES + """
                    exports.rule = entities.Issue.stateMachine({
                      title: 'Status flow', fieldName: 'State',
                      states: {
                        Open: {initial: true, onEnter: function (ctx) { ctx.issue.description = (ctx.issue.description || '') + '>Open'; },
                          transitions: {start: {targetState: 'In Progress', action: function (ctx) { ctx.issue.description += '>start'; }},
                                        fix: {targetState: 'Fixed', guard: function (ctx) { return ctx.issue.fields.Priority !== null; }}}},
                        'In Progress': {onExit: function (ctx) { ctx.issue.description += '>leave'; },
                          transitions: {fix: {targetState: 'Fixed'}, stop: {targetState: 'Open'}}},
                        Fixed: {transitions: {reopen: {targetState: 'Open'}, verify: {targetState: 'Verified', after: 500}}},
                        Verified: {transitions: {}}
                      }
                    });""".trimIndent()), project = it)
            }
        }
    }

    /**
     * Each test makes its own issue, so states from other tests don't leak in.
     */
    private fun newIssue(): String = Issues.create("machine", project = project).json["id"].asText()
    private fun issue(id: String) = Api.get("issues/$id").json

    @Test
    fun `a new issue gets the initial state and its enter action runs`() {
        val issue = issue(newIssue())
        assertEquals("Open", issue["fields"]["State"].asText())
        // The description starts out null, so || '' makes the enter action write just ">Open".
        assertEquals(">Open", issue["description"].asText())
    }

    @Test
    fun `events by command run exit, transition and enter actions, named or bare`() {
        val id = newIssue()
        // Trace: create writes ">Open". start adds ">start" and enters In Progress, which has no
        // enter action. stop runs In Progress's exit action, adding ">leave", then Open's enter
        // action, adding ">Open".
        assertEquals(200, Issues.command("Event start", id).status)
        assertEquals("In Progress", issue(id)["fields"]["State"].asText())
        assertEquals(200, Issues.command("stop", id).status)
        val issue = issue(id)
        assertEquals("Open", issue["fields"]["State"].asText())
        assertEquals(">Open>start>leave>Open", issue["description"].asText())
    }

    @Test
    fun `a target value by command moves the issue by the event that reaches it`() {
        val id = newIssue()
        // No event is named here; In Progress is reached by start, so that event is fired.
        assertEquals(200, Issues.command("State In Progress", id).status)
        assertEquals("In Progress", issue(id)["fields"]["State"].asText())
    }

    @Test
    fun `an event the state lacks and a target no event reaches are refused`() {
        val id = newIssue()
        // reopen is defined only on Fixed.
        assertEquals(400, Issues.command("Event reopen", id).status)
        Issues.command("fix", id) // its guard wants a priority, so the issue stays
        // Verified is reached only from Fixed, so no event gets there from Open and the key
        // IssueExt.No_event_fround comes back.
        val unreachable = Issues.command("State Verified", id)
        assertEquals(400, unreachable.status)
        assertEquals("IssueExt.No_event_fround", unreachable.json["error_description"].asText())
        assertEquals("Open", issue(id)["fields"]["State"].asText())
    }

    @Test
    fun `the state field resource shows the machine, fires events and refuses a direct value`() {
        val id = newIssue()
        val field = Api.get("issues/$id/fields/State").json
        assertTrue(field["hasStateMachine"].asBoolean())
        // From Open, only start and fix are possible.
        assertEquals(setOf("start", "fix"), field["possibleEvents"].map { it["id"].asText() }.toSet())
        assertEquals(5, field["allTransitions"].size())
        assertEquals(200, Api.post("issues/$id/fields/State", """{"event": {"id": "start"}}""").status)
        assertEquals("In Progress", issue(id)["fields"]["State"].asText())
        val value = Api.get("issues/$id/fields/State").json["value"]["id"].asText()
        // Setting the current value directly on the field is refused; only events may change it.
        val refused = Api.post("issues/$id/fields/State", """{"value": {"id": "$value"}}""")
        assertEquals(400, refused.status)
        assertTrue(refused.json["error_description"].asText().contains("direct_update"))
    }

    @Test
    fun `the project field plug-in tells which fields a state machine drives`() {
        // Only State is driven by a machine; Priority reports false.
        assertTrue(Api.get("admin/projects/$project/customFields/State/workflow").json["hasStateMachine"].asBoolean())
        assertEquals(false, Api.get("admin/projects/$project/customFields/Priority/workflow").json["hasStateMachine"].asBoolean())
    }

    @Test
    fun `a timed transition fires by itself when due`() {
        val id = newIssue()
        // A Priority lets the guard on fix pass, so the issue goes to Fixed. verify then fires on
        // its own after 500 ms, which the loop polls for up to 10 s.
        Api.post("issues/$id", """{"fields": {"Priority": "Major"}}""")
        assertEquals(200, Issues.command("fix", id).status)
        val deadline = System.currentTimeMillis() + 10_000
        while (issue(id)["fields"]["State"].asText() != "Verified" && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertEquals("Verified", issue(id)["fields"]["State"].asText())
    }
}
