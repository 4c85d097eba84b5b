/*
 * Covers attaching whole workflows and single rules to projects over the admin REST API. Each
 * usage reports isBroken, and a rule usage also lists its problems. Both are judged against the
 * project the rule is attached to, so one rule can be broken in SP and fine in DEMO. Listing, the
 * workflow's usages and detaching are read back through the same API.
 */
package jetbrains.charisma.workflow.gaprest

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.Api
import testsupport.Workflows
import testsupport.Workflows.onChange

class ProjectWorkflowsTest {
    /**
     * The rule requires an integer field named Estimation. Going by the assertions below, it is
     * broken in SP and met in DEMO.
     */
    private val needsEstimation = onChange("Needs estimation", requirements = "{Estimation: {type: entities.Field.integerType}}")

    @Test
    fun `a workflow is attached to a project, listed with its usages, and detached`() {
        val id = Workflows.create("attached-whole", mapOf("a" to onChange("A"), "b" to onChange("B")))
        // The answer to attaching is the new usage, whose isBroken flag is checked at once.
        val usage = Api.post("admin/projects/DEMO/workflows", """{"workflow": {"id": "$id"}}""")
        assertEquals(200, usage.status, usage.text)
        assertFalse(usage.json["isBroken"].asBoolean())
        assertTrue(Api.get("admin/projects/DEMO/workflows").json.any { it["id"].asText() == id })
        // usages names each project the workflow is attached to by shortName, and here that is
        // DEMO alone.
        assertEquals(listOf("DEMO"), Api.get("admin/workflows/$id").json["usages"].map { it["project"]["shortName"].asText() })
        // The project's rule list holds both rules of the workflow, so attaching a workflow brings
        // in all of its rules.
        val rules = Api.get("admin/projects/DEMO/workflowRules").json.map { it["rule"]["name"].asText() }
        assertTrue(rules.containsAll(listOf("a", "b")))

        assertEquals(204, Api.delete("admin/projects/DEMO/workflows/$id").status)
        assertFalse(Api.get("admin/projects/DEMO/workflows").json.any { it["id"].asText() == id })
    }

    @Test
    fun `a usage is broken where a rule does not fit the project`() {
        val id = Workflows.create("attached-broken", mapOf("needs" to needsEstimation))
        assertTrue(Api.post("admin/projects/SP/workflows", """{"workflow": {"id": "$id"}}""").json["isBroken"].asBoolean())
        Api.delete("admin/projects/SP/workflows/$id")
    }

    @Test
    fun `attaching needs a workflow and the right to update the project`() {
        val id = Workflows.create("attached-refused", mapOf("a" to onChange("A")))
        // A null workflow is a bad request.
        assertEquals(400, Api.post("admin/projects/DEMO/workflows", """{"workflow": null}""").status)
        // With a valid id, john is still forbidden, since he lacks the right to update DEMO.
        assertEquals(403, Api.post("admin/projects/DEMO/workflows", """{"workflow": {"id": "$id"}}""", user = "john").status)
    }

    @Test
    fun `one rule is attached with its problems, and detached`() {
        val id = Workflows.create("attached-rule", mapOf("needs" to needsEstimation))
        val rule = Api.get("admin/workflows/$id/rules").json.single()["id"].asText()

        // Attaching one rule answers with the rule's own id, its isBroken flag and its problems in
        // that project, here the single problem of the missing Estimation field.
        val inSide = Api.post("admin/projects/SP/workflowRules", """{"rule": {"id": "$rule"}}""").json
        assertEquals(rule, inSide["id"].asText())
        assertTrue(inSide["isBroken"].asBoolean())
        assertEquals(1, inSide["problems"].size())
        val inDemo = Api.post("admin/projects/DEMO/workflowRules", """{"rule": {"id": "$rule"}}""").json
        assertFalse(inDemo["isBroken"].asBoolean())
        assertEquals(0, inDemo["problems"].size())

        // Detaching in SP leaves the DEMO attachment in place.
        assertEquals(204, Api.delete("admin/projects/SP/workflowRules/$rule").status)
        assertFalse(Api.get("admin/projects/SP/workflowRules").json.any { it["id"].asText() == rule })
        // john may not even list the rules attached to SP.
        assertEquals(403, Api.get("admin/projects/SP/workflowRules", user = "john").status)
    }
}
