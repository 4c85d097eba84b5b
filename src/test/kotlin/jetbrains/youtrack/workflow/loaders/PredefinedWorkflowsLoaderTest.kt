/*
 * Checks the loader of shipped workflows against the running server. Loading runs at startup, and
 * the tests call it again inside a store transaction to see that it adds no copies, moves usages
 * off an old MPS rule and does not bring back a deleted workflow. The restore status of a shipped
 * workflow is also driven through the admin API, both for one workflow and for all of them.
 */
package jetbrains.youtrack.workflow.loaders

import jetbrains.youtrack.scripts.persistence.ScriptImpl
import jetbrains.youtrack.scripts.persistence.WorkflowImpl
import jetbrains.youtrack.workflow.persistent.ScriptUsageImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.Api
import testsupport.Projects
import testsupport.Store
import testsupport.Workflows.body

class PredefinedWorkflowsLoaderTest {
    /**
     * Name of a shipped workflow expected to be present after startup.
     */
    private val dueDate = "@jetbrains/youtrack-workflow-due-date"
    /**
     * Declared as a getter, so the bean is looked up on each use rather than held by the test.
     */
    private val loader: PredefinedWorkflowsLoader get() = Store.bean("predefinedWorkflowsLoader")

    /**
     * Every workflow with exactly this name in the admin list; an empty list means it is not
     * loaded.
     */
    private fun shipped(name: String) = Api.get("admin/workflows").json.filter { it["name"].asText() == name }

    /**
     * Runs loader.load() inside Store.tx, the transaction that the store calls need.
     */
    private fun load() = Store.tx { loader.load() }

    @Test
    fun `shipped workflows are loaded at start with their descriptors, and a second start loads nothing twice`() {
        val first = shipped(dueDate).single()
        // A shipped workflow loaded at startup allows auto-update, and its descriptor can be found
        // by name.
        assertTrue(first["allowAutoUpdate"].asBoolean())
        assertEquals("Require a due date on new issues", first["rules"].single()["title"].asText())
        Store.tx { assertNotNull(XdPredefinedWorkflowDescriptor.findByName(dueDate)) }
        // A second load must reuse the workflow and its rule. The ids before and after must be
        // equal, and single() fails on any duplicate.
        load()
        val again = shipped(dueDate).single()
        assertEquals(first["id"], again["id"])
        assertEquals(first["rules"].single()["id"], again["rules"].single()["id"])
    }

    @Test
    fun `the old mandatory-field rule's usages move to the due date rule`() {
        val project = Projects.create("MAN", "Priority")
        // In one transaction, builds an old-style MPS package workflow with one rule whose stored
        // hash matches its text, plus a usage of that rule in the new project.
        val old = Store.tx {
            val workflow = WorkflowImpl.constructor("jetbrains-youtrack-mandatoryField")
            workflow.setProperty("isMpsPackage", true)
            workflow.setProperty("originalScriptsCount", 1)
            val text = "rule = new Packages.jetbrains.youtrack.workflow.model.StatelessRule();\n" +
                "rule.setName(\"Don't allow to submit issue without Due Date set\");\n"
            val rule = ScriptImpl.constructor("Don't allow to submit issue without Due Date set")
            rule.setBlobString("script", text)
            rule.setProperty("originalHash", ScriptImpl.calculateScriptHash(text))
            com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics.setManyToOne(workflow, "rules", "workflow", rule)
            ScriptUsageImpl.constructor(jetbrains.youtrack.persistent.XdProject.findByShortName(project)!!.entity, rule)
            workflow.toIdString()
        }
        // After the load the old workflow is gone, and the project's only rule is
        // require-due-date, which took over the usage.
        load()
        Store.tx { assertNull(WorkflowImpl.find("jetbrains-youtrack-mandatoryField")) }
        val rules = Api.get("admin/projects/$project/workflowRules").json.map { it["rule"]["name"].asText() }
        assertEquals(listOf("require-due-date"), rules)
        assertNotNull(old)
    }

    @Test
    fun `a shipped workflow is restored, alone or with all the others, and a deleted one is not loaded again`() {
        val workflow = shipped("@jetbrains/youtrack-workflow-default-priority").single()
        val id = workflow["id"].asText()
        val rule = workflow["rules"].single()["id"].asText()
        // An untouched shipped workflow cannot be restored, so its status is deny.
        assertEquals("deny", workflow["restoreStatus"]["id"].asText())

        // Editing the rule's script makes the workflow differ from what ships. Restore then
        // becomes allow, and the global status is no longer default.
        Api.post("admin/workflows/$id/rules/$rule", body("script" to "var entities = require('@jetbrains/youtrack-scripting-api/entities');\n" +
            "exports.rule = entities.Issue.onChange({title: 'Edited', action: function(ctx) {}});"))
        assertEquals("allow", Api.get("admin/workflows/$id").json["restoreStatus"]["id"].asText())
        assertFalse(Api.get("admin/workflows/restoreStatus").json["isDefault"].asBoolean())
        // Restoring with update brings back the shipped rule title and makes the global status
        // default again.
        Api.post("admin/workflows/$id/restoreStatus", """{"id": "update"}""")
        val restored = Api.get("admin/workflows/$id").json
        assertEquals("Set the normal priority on new issues", restored["rules"].single()["title"].asText())
        assertTrue(Api.get("admin/workflows/restoreStatus").json["isDefault"].asBoolean())

        // A deleted shipped workflow stays gone after a load. Only the global isDefault restore
        // brings it back, and then exactly once.
        Api.delete("admin/workflows/$id")
        load()
        assertEquals(0, shipped("@jetbrains/youtrack-workflow-default-priority").size)
        Api.post("admin/workflows/restoreStatus", """{"isDefault": true}""")
        assertEquals(1, shipped("@jetbrains/youtrack-workflow-default-priority").size)
        assertTrue(Api.get("admin/workflows/restoreStatus").json["isDefault"].asBoolean())
    }
}
