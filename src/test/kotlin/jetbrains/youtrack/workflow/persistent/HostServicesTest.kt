/*
 * Checks services of the workflow module that the host calls outside ordinary rule runs: locale
 * changes, statistics, access checks, user merge and deletion, legacy re-upload and auto-attach.
 * Each test drives the REST API through Api and reads or sets data directly through Store inside
 * its own transaction. Counters are compared as differences from a snapshot, because other tests
 * attach workflows too. Tests that change global settings restore them in a finally block, so
 * later tests see the defaults.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.youtrack.persistent.XdUser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.Api
import testsupport.Issues
import testsupport.LegacyWorkflows
import testsupport.Projects
import testsupport.Store
import testsupport.Workflows
import testsupport.Workflows.ENTITIES
import testsupport.Workflows.body
import testsupport.Workflows.onChange

/** The module's beans that the host calls: translator, statistics, access controller, user merge, auto-attach. */
class HostServicesTest {
    @Test
    fun `a locale switch drops the compiled rules and keeps the action commands`() {
        val project = Projects.create("LOC", "Priority")
        // The rule is an action bound to the command 'retitle', so it runs only when that command
        // is applied, not when an issue is created.
        Issues.attach("localized", mapOf("act" to ENTITIES +
            "exports.rule = entities.Issue.action({title: 'Retitle', command: 'retitle', action: function(ctx) { ctx.issue.summary = 'retitled'; }});"), project = project)
        // The rule cache is looked up by bean name in the host's context; getRule is called inside
        // Store.tx because it reads entities.
        val rules: LoadedRulesLocal = Store.bean("loadedRulesLocal")
        // The project has exactly one attached rule, and single() fails otherwise; the listed id
        // is the rule's entity id.
        val script = Store.entity(Api.get("admin/projects/$project/workflowRules").json.single()["id"].asText())
        val before = Store.tx { rules.getRule(script) }
        assertEquals(200, Api.post("admin/locale", """{"locale": "de"}""").status)
        try {
            // Reference inequality (!==) is the point: the cached compiled rule must have been
            // dropped and compiled again, and an equal copy would not count.
            assertTrue(Store.tx { rules.getRule(script) } !== before)
            val id = Issues.create("x", project = project).json["id"].asText()
            // The command still resolves after the switch, so the action's command survives the
            // drop, and the returned summary shows the action ran.
            assertEquals("retitled", Issues.command("Action retitle", id).json[0]["summary"].asText())
        } finally {
            // Switching back to English runs even when an assertion fails, so other tests keep the
            // default locale.
            Api.post("admin/locale", """{"locale": "en"}""")
        }
    }

    @Test
    fun `statistics count the attached scripts and packages`() {
        // The snapshot is taken before attaching, so only the increase caused by this test is
        // checked.
        val before = Api.get("admin/statistics").json
        Issues.attach("counted", mapOf("a" to onChange("A"), "b" to onChange("B")), project = Projects.create("STA"))
        val after = Api.get("admin/statistics").json
        // One package holding two scripts adds 2 to AttachedScripts and 1 to
        // JSAttachedScriptPackages; for example 5 and 3 become 7 and 4.
        assertEquals(2, after["ytsa-AttachedScripts"].asInt() - before["ytsa-AttachedScripts"].asInt())
        assertEquals(1, after["ytsa-JSAttachedScriptPackages"].asInt() - before["ytsa-JSAttachedScriptPackages"].asInt())
    }

    @Test
    fun `a workflow attached to a project the user may not update is not changed by that user`() {
        // No project is named, so the workflow goes to DEMO, which the non-admin user used below
        // may not update.
        val id = Issues.attach("guarded-access", mapOf("a" to onChange("A")))
        val refused = Api.post("admin/workflows/$id", body("title" to "mine"), user = "jane")
        assertEquals(403, refused.status)
        // Only the prefix of the message key is checked; the full response text is the failure
        // message.
        assertTrue(refused.json["error_description"].asText().startsWith("Workflow.Can_t_"), refused.text)
        assertEquals(403, Api.delete("admin/workflows/$id", user = "jane").status)
    }

    @Test
    fun `merging or deleting a user moves what workflows were updated by`() {
        val id = Workflows.create("updated-by", mapOf("a" to onChange("A")))
        // Each call creates a new user with the given login and links it as the workflow's
        // updatedBy in a separate transaction.
        fun updatedBy(login: String) = Store.tx { Store.entity(id).setLink("updatedBy", XdUser.new { this.login = login }.entity) }
        updatedBy("merged_one")
        // Merging moves the updatedBy link to the user merged into.
        assertEquals(200, Api.post("admin/users/merged_one/mergeInto/john", "").status)
        assertEquals("john", Api.get("admin/workflows/$id").json["updatedBy"]["login"].asText())
        updatedBy("deleted_one")
        // Although a successor is named, the link ends on the user with login deleted_user, not on
        // the successor.
        assertEquals(204, Api.delete("admin/users/deleted_one?successor=john").status)
        assertEquals("deleted_user", Api.get("admin/workflows/$id").json["updatedBy"]["login"].asText())
    }

    @Test
    fun `a new model of an old workflow turns its auto-update off`() {
        // The guard always returns false, so this legacy rule never acts; only the package's model
        // matters here.
        val rule = "var m = Packages.jetbrains.youtrack.workflow.model;\n" +
            "var rule = new m.StatelessRule('r', m.Event.BEFORE_FLUSH, function(ctx) { return false; }, function(ctx) {});\n"
        assertEquals(204, LegacyWorkflows.upload("remodelled", LegacyWorkflows.zip(mapOf("r" to rule))).status)
        val id = LegacyWorkflows.id("remodelled")
        // The flag is set directly in the store so that clearing it can only come from the next
        // upload.
        Store.tx { Store.entity(id).setProperty("allowAutoUpdate", true) }
        // The same name with a changed script counts as a new model of the existing workflow; the
        // appended line comment is the only change.
        assertEquals(204, LegacyWorkflows.upload("remodelled", LegacyWorkflows.zip(mapOf("r" to "$rule// changed\n"))).status)
        assertEquals(false, Api.get("admin/workflows/$id").json["allowAutoUpdate"].asBoolean())
    }

    @Test
    fun `a new project gets the auto-attached workflows`() {
        val id = Workflows.create("auto-attached", mapOf("a" to onChange("A")))
        // The status of this update is not checked; the project listing below shows whether it
        // took effect.
        Api.post("admin/workflows/$id", body("autoAttach" to true))
        try {
            // The project is created after autoAttach is on, so it should receive the workflow.
            assertEquals(200, Api.post("admin/projects", """{"shortName": "AUTO"}""").status)
            assertTrue(Api.get("admin/projects/AUTO/workflows").json.any { it["id"].asText() == id })
        } finally {
            // Auto-attach is turned off again so projects created by other tests do not receive
            // this workflow.
            Api.post("admin/workflows/$id", body("autoAttach" to false))
        }
    }
}
