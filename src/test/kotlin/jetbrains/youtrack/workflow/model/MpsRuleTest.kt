/*
 * Checks legacy MPS workflow packages. A zip of JavaScript rule scripts built by LegacyWorkflows
 * is uploaded, and the tests read which rules load, how they act on issues and what error a broken
 * rule gives. The last test takes the clone-issue workflow loaded at startup, attaches it to a
 * project and asks LoadedRules which predefined rules it lists for that project in two locales.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.api.l10n.YouTrackLocalizer
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.workflow.persistent.LoadedRules
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.Api
import testsupport.Issues
import testsupport.LegacyWorkflows
import testsupport.LegacyWorkflows.MODEL
import testsupport.Projects
import testsupport.Store
import java.util.Locale

class MpsRuleTest {
    @Test
    fun `the rules of an MPS package run on issues - on change with requirements, by command, as a state machine`() {
        val project = Projects.create("MPSR", "Priority")
        // Appended to the mark rule, this declares that the rule needs an Issue type with a
        // Priority field of EnumField type.
        val requirement = "var q = Packages.jetbrains.youtrack.workflow.requirement;\n" +
            "var issue = new q.TypeRequirement('Issue');\nvar priority = new q.FieldRequirement('Priority');\n" +
            "priority.setType(new q.TypeRequirement('EnumField', false));\nissue.setFields([priority]);\nrule.addRequirements([issue]);\n"
        // Three rules go into one package: an on-change marker, an action for the mps-stamp
        // command, and a state machine on Priority with raise and lower events between Normal and
        // Major.
        val rules = mapOf(
            "mark" to LegacyWorkflows.marker("mark", "mps-marker", "set by an MPS rule") + requirement,
            "stamp" to MODEL + "var rule = new m.StatelessActionRule('stamp', 'Stamp the issue', 'mps-stamp',\n" +
                "  function(ctx) { ctx.getIssue().set('description', 'stamped'); });\n",
            "priority" to MODEL + "var rule = new m.StateMachine('priority', 'Priority');\n" +
                "var normal = rule.getState(true, 'Normal');\nvar major = rule.getState(true, 'Major');\n" +
                "normal.addTransition(normal.createEvent('mps-raise'), null, null, major);\n" +
                "major.addTransition(major.createEvent('mps-lower'), null, null, normal);\n")
        val upload = LegacyWorkflows.upload("mps-rules", LegacyWorkflows.zip(rules), project)
        assertEquals(204, upload.status, upload.text)

        // The summary matches the marker, so that rule writes the description; the summary "other"
        // below leaves it null.
        val marked = Issues.create("mps-marker", project = project).json
        assertEquals("set by an MPS rule", marked["description"].asText())
        // The new issue's Priority is expected to be Normal while the Priority state machine is
        // attached.
        assertEquals("Normal", marked["fields"]["Priority"].asText())
        assertEquals("null", Issues.create("other", project = project).json["description"].toString())

        val id = marked["id"].asText()
        // Each command answer holds one entry per issue; mps-raise moves Priority from Normal to
        // Major.
        assertEquals("stamped", Issues.command("mps-stamp", id).json[0]["description"].asText())
        assertEquals("Major", Issues.command("mps-raise", id).json[0]["fields"]["Priority"].asText())
        // Priority is driven by the state machine, so setting Critical by a plain command is
        // refused with 400.
        assertEquals(400, Issues.command("Priority Critical", id).status)
    }

    @Test
    fun `an MPS rule that fails to load is refused with the module's localized error`() {
        // The action no_such_action is not defined, so loading this rule fails.
        val broken = MODEL + "var rule = new m.StatelessRule('broken', m.Event.BEFORE_FLUSH, null, no_such_action);\n"
        val answer = LegacyWorkflows.upload("mps-broken", LegacyWorkflows.zip(mapOf("broken" to broken)))
        assertEquals(400, answer.status, answer.text)
        val message = answer.json["error_description"].asText()
        // The description is expected to begin with the localization key followed by the
        // workflow/rule name, and to name the missing identifier.
        assertTrue(message.startsWith("WorkflowRule.Error_while_loading_script_for_rule_mps-broken/broken_"), message)
        assertTrue(message.contains("no_such_action"), message)
        // A refused package must not appear among the listed workflows.
        assertFalse(Api.get("workflow").json["workflow"].any { it["name"].asText() == "mps-broken" })
    }

    @Test
    fun `the clone rule is loaded at start, clones an issue by command and is kept per locale`() {
        val workflow = Api.get("admin/workflows").json.single { it["name"].asText() == "@jetbrains/youtrack-workflow-clone-issue" }
        assertEquals(listOf("Clone Issue", "true"), listOf(workflow["title"].asText(), workflow["autoAttach"].asText()))
        assertEquals(listOf("clone"), workflow["rules"].map { it["name"].asText() })
        assertEquals("StatelessActionRule", workflow["rules"][0]["type"].asText())

        val project = Projects.create("CLN", "Priority", "Assignee")
        // Attaches the clone workflow to the new project by its id.
        assertEquals(200, Api.post("admin/projects/$project/workflows", """{"workflow": {"id": "${workflow["id"].asText()}"}}""").status)
        val original = Issues.create("to clone", mapOf("Priority" to "Major", "Assignee" to "john"), project = project).json
        assertEquals(200, Issues.command("clone", original["id"].asText()).status)
        // The original is the project's first issue, so the clone is expected as its second.
        val copy = Api.get("issues/$project-2").json
        assertEquals(listOf("to clone", "Major", "john"), listOf(copy["summary"].asText(), copy["fields"]["Priority"].asText(), copy["fields"]["Assignee"].asText()))

        val loadedRules = Store.bean<LoadedRules>("loadedRules")
        val serverLocale = Store.bean<YouTrackLocalizer>("youTrackLocalizer").serverLocale
        // Picks a locale that differs from the server's whichever one the server uses.
        val otherLocale = if (serverLocale.language == "de") Locale.FRENCH else Locale.GERMAN
        Store.tx {
            val script = Store.entity(workflow["rules"][0]["id"].asText())
            val projectEntity = XdProject.findByShortName(project)!!.entity
            // The clone rule is listed only for the server locale; for the other locale the list
            // is empty.
            assertEquals(listOf(CloneScriptLoader.FQ_RULE_NAME), loadedRules.getPredefinedRulesForProject(projectEntity, serverLocale, listOf(script)).map { it.fqName })
            assertEquals(emptyList<String>(), loadedRules.getPredefinedRulesForProject(projectEntity, otherLocale, listOf(script)).map { it.fqName })
        }
    }
}
