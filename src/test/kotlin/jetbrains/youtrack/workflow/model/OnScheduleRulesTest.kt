/*
 * Checks on-schedule rules. A shared project holds the issues, and a rule with a given cron
 * appends a plus to the description of each issue its Priority: Critical search finds. The tests
 * poll or wait to see whether the rule ran, and read hosted auto-unload as scheduled rules are
 * attached and removed.
 */
package jetbrains.youtrack.workflow.model

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.Api
import testsupport.Issues
import testsupport.Projects
import testsupport.Workflows.ENTITIES

class OnScheduleRulesTest {
    companion object {
        private val project by lazy { Projects.create("SCH", "Priority") }
    }

    private fun marking(cron: String) = mapOf("mark" to ENTITIES + """
        exports.rule = entities.Issue.onSchedule({
          title: 'Mark critical', cron: '$cron', search: 'Priority: Critical',
          action: function (ctx) { ctx.issue.description = (ctx.issue.description || '') + '+'; }
        });""".trimIndent())

    /**
     * A missing description reads as an empty string.
     */
    private fun description(id: String) = Api.get("issues/$id").json["description"].asText("")

    /**
     * Polls every 100 ms for up to 10 s and returns the condition's last result, so a success just
     * at the deadline still counts.
     */
    private fun waitFor(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        return condition()
    }

    @Test
    fun `a scheduled rule changes the issues its search finds, stops on detach, and holds back auto-unload`() {
        val critical = Issues.create("c", mapOf("Priority" to "Critical"), project = project).json["id"].asText()
        val minor = Issues.create("m", mapOf("Priority" to "Minor"), project = project).json["id"].asText()
        assertTrue(Api.get("admin/hosted/canAutoUnload").json["canAutoUnload"].asBoolean())

        // This cron fires every second.
        val workflow = Issues.attach("scheduled", marking("0/1 * * * * ?"), project = project)
        // While a scheduled rule is loaded, auto-unload is refused.
        assertEquals(false, Api.get("admin/hosted/canAutoUnload").json["canAutoUnload"].asBoolean())
        assertTrue(waitFor { description(critical).isNotEmpty() })
        assertEquals("", description(minor))

        // After the detach, a 1.5 s wait lets a run already in progress finish; the marks must
        // then stay the same over the next 2.5 s.
        Api.delete("admin/projects/$project/workflows/$workflow")
        Thread.sleep(1500)
        val marks = description(critical)
        Thread.sleep(2500)
        assertEquals(marks, description(critical))

        // Deleting the workflow turns auto-unload back on.
        assertEquals(204, Api.delete("admin/workflows/$workflow").status)
        assertTrue(Api.get("admin/hosted/canAutoUnload").json["canAutoUnload"].asBoolean())
    }

    @Test
    fun `a rule with a bad cron expression loads but never runs`() {
        val critical = Issues.create("bad cron", mapOf("Priority" to "Critical"), project = project).json["id"].asText()
        // A bad cron must not fail the attach, and no run happens within 2.5 s.
        val workflow = Issues.attach("bad-cron", marking("not a cron"), project = project)
        Thread.sleep(2500)
        assertEquals("", description(critical))
        Api.delete("admin/workflows/$workflow")
    }
}
