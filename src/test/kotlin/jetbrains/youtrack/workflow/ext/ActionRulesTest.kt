/*
 * Checks workflow action rules end to end through the HTTP API. A shared project gets one action
 * whose guard wants a Priority and whose body sets the Assignee to the workflow user, and each
 * test runs its command against new issues and reads the answer. Another test attaches, runs,
 * deletes and re-attaches its own action to see how a command name is found after its workflow is
 * gone.
 */
package jetbrains.youtrack.workflow.ext

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.Api
import testsupport.Issues
import testsupport.Projects
import testsupport.Workflows.ENTITIES

class ActionRulesTest {
    companion object {
        /**
         * Made on first use and then kept for the class, so every test shares the project and the
         * attached "assign" action.
         */
        private val project by lazy {
            Projects.create("ACT", "Priority", "Assignee").also {
                Issues.attach("actions", mapOf("assign" to ENTITIES + """
                    exports.rule = entities.Issue.action({
                      title: 'Assign to the workflow user', command: 'assign-to-me',
                      guard: function (ctx) { return ctx.issue.fields.Priority !== null; },
                      action: function (ctx) { ctx.issue.fields.Assignee = getWorkflowUser(); }
                    });""".trimIndent()), project = it)
            }
        }
    }

    @Test
    fun `an action runs by command on each issue named, with its own name or alone`() {
        val a = Issues.create("a", mapOf("Priority" to "Major"), project = project).json["id"].asText()
        val b = Issues.create("b", mapOf("Priority" to "Minor"), project = project).json["id"].asText()
        // One command names two issues, and the answer holds one JSON entry per issue; every entry
        // must carry the workflow user.
        val answer = Issues.command("Action assign-to-me", a, b)
        assertEquals(200, answer.status, answer.text)
        assertTrue(answer.json.all { it["fields"]["Assignee"].asText().startsWith("workflow_user_") })
        val c = Issues.create("c", mapOf("Priority" to "Major"), project = project).json["id"].asText()
        // The bare command name, without the Action keyword, must reach the same rule.
        assertTrue(Issues.command("assign-to-me", c).json[0]["fields"]["Assignee"].asText().startsWith("workflow_user_"))
    }

    @Test
    fun `an action is refused where its guard is false`() {
        val id = Issues.create("no priority", project = project).json["id"].asText()
        // With no Priority the guard returns false, so the command fails with 400 and the Assignee
        // stays null.
        assertEquals(400, Issues.command("Action assign-to-me", id).status)
        assertEquals("null", Api.get("issues/$id").json["fields"]["Assignee"].toString())
    }

    @Test
    fun `a deleted workflow's command is unknown, and after a locale switch a new workflow's command of that name works`() {
        val zap = mapOf("zap" to ENTITIES + "exports.rule = entities.Issue.action({title: 'Zap', command: 'zap', action: function (ctx) { ctx.issue.description = 'zapped'; }});")
        val id = Issues.create("zap me", project = project).json["id"].asText()
        val workflow = Issues.attach("zap", zap, project)
        assertEquals("zapped", Issues.command("zap", id).json[0]["description"].asText())
        assertEquals(204, Api.delete("admin/workflows/$workflow").status)
        // Deleting the workflow must drop its command as well.
        assertEquals("Unknown command [zap]", Issues.command("zap", id).json["error_description"].asText())
        // The locale is switched away and back before the re-attach, so the last check shows that
        // the command name is resolved again after such a switch.
        Api.post("admin/locale", """{"locale": "de"}""")
        Api.post("admin/locale", """{"locale": "en"}""")
        Issues.attach("zap", zap, project)
        assertEquals(200, Issues.command("zap", id).status)
    }
}
