/*
 * Exercises the admin workflows resource of the started program: listing, zip import and export,
 * lookup by id or by name, creation, edits including renames, and adding, replacing and deleting
 * rules. The guards are checked as well, by their 400, 403 and 404 answers. Names with capitals
 * and spaces, and names in the reserved @jetbrains scope, are refused both on import and on
 * rename. A read-only flag set straight in the store blocks new rules.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.exodus.database.TransientEntityStoreImpl
import jetbrains.youtrack.scripts.persistence.WorkflowImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.Api
import testsupport.Workflows
import testsupport.Workflows.body
import testsupport.Workflows.onChange

class WorkflowsResourceTest {
    @Test
    fun `the started program lists the workflows`() {
        val answer = Api.get("admin/workflows")
        assertEquals(200, answer.status)
        assertTrue(answer.json.isArray)
    }

    @Test
    fun `import creates the workflow named by the file and its rules`() {
        // The workflow name comes from the file name with .zip cut off (imported.flow.zip gives
        // imported.flow). The title comes from the zip's contents.
        val answer = Workflows.import("imported.flow.zip", Workflows.zip("Imported", mapOf("first" to onChange("First"))))
        // The response text is the failure message, so a refusal shows its reason.
        assertEquals(200, answer.status, answer.text)
        assertEquals("imported.flow", answer.json["name"].asText())
        assertEquals("Imported", answer.json["title"].asText())
        // single fails unless exactly one rule was imported. Its name is the key given to the zip,
        // and its title is the one from the script.
        val rule = answer.json["rules"].single()
        assertEquals("first", rule["name"].asText())
        assertEquals("First", rule["title"].asText())
    }

    @Test
    fun `import refuses reserved and invalid names and a missing file`() {
        val zip = Workflows.zip("x", mapOf("a" to onChange("A")))
        assertEquals(400, Workflows.import("@jetbrains/mine.zip", zip).status)
        assertEquals(400, Workflows.import("Not Valid.zip", zip).status)
        // A request with neither a file name nor a file is refused as well.
        assertEquals(400, Workflows.import(null, null).status)
    }

    @Test
    fun `a workflow is read by id and by name in any case, and only by those allowed`() {
        val id = Workflows.create("read-me", mapOf("r" to onChange("R")))
        assertEquals("read-me", Api.get("admin/workflows/$id").json["name"].asText())
        // Lookup by name ignores case: READ-Me finds read-me and answers with its id.
        assertEquals(id, Api.get("admin/workflows/READ-Me").json["id"].asText())
        assertEquals(404, Api.get("admin/workflows/no-such-workflow").status)
        // john is not allowed to list workflows.
        assertEquals(403, Api.get("admin/workflows", user = "john").status)
    }

    @Test
    fun `a workflow is exported as a zip of its package and rules`() {
        val id = Workflows.create("exported", mapOf("rule-one" to onChange("One")))
        // Asking for application/zip turns a read into an export of the workflow.
        val answer = Api.get("admin/workflows/$id", accept = "application/zip")
        assertEquals(200, answer.status)
        // The zip holds package.json and one .js file per rule, named after the rule key.
        assertEquals(setOf("package.json", "rule-one.js"), Workflows.unzip(answer.body).keys)
        // A name with a scope and a slash also resolves as a path segment. A known package
        // exports, and an unknown one under the same scope gives 404.
        assertEquals(200, Api.get("admin/workflows/jetbrains/youtrack-workflow-default-priority", accept = "application/zip").status)
        assertEquals(404, Api.get("admin/workflows/jetbrains/no-such-package", accept = "application/zip").status)
    }

    @Test
    fun `a workflow is created, edited, renamed and deleted with its rules`() {
        val created = Api.post("admin/workflows", body("name" to "edited", "title" to "Before"))
        assertEquals(200, created.status, created.text)
        val id = created.json["id"].asText()

        // One post changes title, autoAttach and name together. autoAttach is compared as text, so
        // true reads back as "true".
        val edited = Api.post("admin/workflows/$id", body("title" to "After", "autoAttach" to true, "name" to "edited-again")).json
        assertEquals(listOf("After", "true", "edited-again"), listOf(edited["title"].asText(), edited["autoAttach"].asText(), edited["name"].asText()))
        // Renames get the same name checks as imports.
        assertEquals(400, Api.post("admin/workflows/$id", body("name" to "Bad Name")).status)
        assertEquals(400, Api.post("admin/workflows/$id", body("name" to "@jetbrains/taken")).status)

        // A rule added by name takes its title from the script it carries.
        val rule = Api.post("admin/workflows/$id/rules", body("name" to "added", "script" to onChange("Added"))).json
        assertEquals("Added", rule["title"].asText())
        // Posting a new script to the rule's id replaces it in place, and the title follows the
        // new script.
        val replaced = Api.post("admin/workflows/$id/rules/${rule["id"].asText()}", body("script" to onChange("Replaced"))).json
        assertEquals("Replaced", replaced["title"].asText())

        assertEquals(204, Api.delete("admin/workflows/$id/rules/${rule["id"].asText()}").status)
        // After its only rule is deleted, the workflow lists no rules.
        assertEquals(0, Api.get("admin/workflows/$id/rules").json.size())
        assertEquals(204, Api.delete("admin/workflows/$id").status)
        assertEquals(404, Api.get("admin/workflows/$id").status)
    }

    @Test
    fun `no rule is added to a read-only workflow`() {
        val id = Workflows.create("read-only-one", mapOf("r" to onChange("R")))
        // The flag is set on the stored entity in a new transaction of its own. The find by name
        // must succeed, or !! throws.
        TransientEntityStoreImpl.instance.transactional(isNew = true) { WorkflowImpl.find("read-only-one")!!.setProperty("readOnly", true) }
        assertEquals(400, Api.post("admin/workflows/$id/rules", body("name" to "more", "script" to onChange("More"))).status)
    }
}
