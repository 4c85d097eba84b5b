/*
 * Drives the /workflow resource for old MPS-style packages and the WorkflowDistributive action
 * through the REST API. Each test uploads packages built by rules(), with its own prefix and
 * package name, so listings and marker issues from different tests do not collide. The shared
 * project is created lazily by the first test that needs it. The tests cover listing as JSON and
 * XML, upload with and without attaching, deletion, the editor's endpoints, and refusals for users
 * without the right.
 */
package jetbrains.youtrack.workflow.rest

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.Api
import testsupport.Issues
import testsupport.LegacyWorkflows
import testsupport.Projects
import testsupport.Store
import testsupport.Workflows

class LegacyWorkflowsTest {
    companion object {
        /** A project of these tests that john and jane may neither read nor update. */
        private val project by lazy { Projects.create("LEG", "Priority") }

        /**
         * The two rules react to different marker summaries but write the same description, so
         * either one firing shows "<prefix> ran".
         */
        private fun rules(prefix: String) = LegacyWorkflows.zip(mapOf(
            "$prefix-a" to LegacyWorkflows.marker("$prefix-a", "$prefix-marker", "$prefix ran"),
            "$prefix-b" to LegacyWorkflows.marker("$prefix-b", "$prefix-other", "$prefix ran")))

        /**
         * Answers null when no workflow has the name; the deletion and refused-upload checks rely
         * on that.
         */
        private fun listed(name: String) = Api.get("workflow").json["workflow"].firstOrNull { it["name"].asText() == name }
    }

    @Test
    fun `GET workflow lists the MPS workflows with their rules and projects`() {
        // Naming the project in the upload attaches both new rules to it.
        assertEquals(204, LegacyWorkflows.upload("legacy-list", rules("list"), project).status)
        val workflow = listed("legacy-list")!!
        assertEquals("admin", workflow["updatedBy"].asText())
        // Each rule lists the display name that Projects.create builds, "Project " plus the short
        // name.
        assertEquals(mapOf("list-a" to listOf("Project LEG"), "list-b" to listOf("Project LEG")),
            workflow["rule"].associate { r -> r["name"].asText() to r["project"].map { it.asText() } })
        // workflows of scripts are not MPS packages
        assertTrue(Api.get("workflow").json["workflow"].none { it["name"].asText().startsWith("@jetbrains/") })
        // The same listing is served as XML when the request asks for it.
        val xml = Api.get("workflow", accept = "application/xml")
        assertEquals(200, xml.status)
        assertTrue(xml.text.contains("<workflow name=\"legacy-list\""), xml.text)
    }

    @Test
    fun `POST workflow uploads a package and attaches its new rules to the project named`() {
        val mine = Projects.create("LEGU", "Priority")
        // An unknown project answers 404; the next upload under the same name then succeeds.
        assertEquals(404, LegacyWorkflows.upload("legacy-upload", rules("upload"), "NO-SUCH").status)
        assertEquals(204, LegacyWorkflows.upload("legacy-upload", rules("upload"), mine).status)
        val usages = Api.get("admin/projects/$mine/workflowRules").json.map { it["rule"]["name"].asText() }.toSet()
        assertEquals(setOf("upload-a", "upload-b"), usages)
        // A new issue whose summary is upload-marker fires rule upload-a, which writes the
        // description.
        assertEquals("upload ran", Issues.create("upload-marker", project = mine).json["description"].asText())
        // a package without attaching: listed, attached nowhere
        assertEquals(204, LegacyWorkflows.upload("legacy-loose", rules("loose")).status)
        // Without a project every rule's project array is empty, though the package is still
        // listed.
        assertTrue(listed("legacy-loose")!!["rule"].all { it["project"].isEmpty })
    }

    @Test
    fun `DELETE workflow removes an MPS workflow`() {
        assertEquals(204, LegacyWorkflows.upload("legacy-delete", rules("delete"), project).status)
        assertEquals(204, Api.delete("workflow/legacy-delete").status)
        assertEquals(null, listed("legacy-delete"))
        // After deletion the workflow is gone from the admin resource too, and a second DELETE
        // answers 404.
        assertEquals(404, Api.get("admin/workflows/legacy-delete").status)
        assertEquals(404, Api.delete("workflow/legacy-delete").status)
    }

    @Test
    fun `GET workflow distributive, model, editable, version, types and stubs answer for the workflow editor`() {
        val zip = rules("dist")
        assertEquals(204, LegacyWorkflows.upload("legacy-dist", zip, project).status)
        val download = Api.get("workflow/distributive/legacy-dist.zip", accept = "application/zip")
        assertEquals(200, download.status)
        // Set equality: the download holds exactly the two scripts under their uploaded names.
        assertEquals(setOf("dist-a.js", "dist-b.js"), Workflows.unzip(download.body).keys)
        // The model endpoint returns the uploaded zip byte for byte.
        assertTrue(zip.contentEquals(Api.get("workflow/model?workflowName=legacy-dist", accept = "application/octet-stream").body))
        assertEquals(200, Api.get("workflow/editable?workflowName=legacy-dist").status)
        // Without a workflow name the editable check asks only whether the user may edit workflows
        // at all.
        assertEquals(200, Api.get("workflow/editable").status)
        assertEquals(404, Api.get("workflow/distributive/no-such.zip", accept = "application/zip").status)
        // a workflow of scripts is not served here
        assertEquals(403, Api.get("workflow/model?workflowName=@jetbrains/youtrack-workflow-clone-issue", accept = "application/octet-stream").status)

        assertTrue(Api.get("workflow/version").json["appName"].asText().isNotEmpty())
        // The types for the project list that project by its display name.
        val types = Api.get("workflow/types?projectId=$project").json
        assertEquals(listOf("Project LEG"), types["project"].map { it["name"].asText() })
        val stubs = Api.get("workflow/stubs", accept = "application/text")
        assertEquals(200, stubs.status)
        assertTrue(stubs.text.contains("exports.Issue"), stubs.text.take(200))

        // a read-only workflow is not editable
        val id = LegacyWorkflows.id("legacy-dist")
        // The read-only flag is set directly in the store, after which the same editable check
        // answers 403.
        Store.tx { Store.entity(id).setProperty("readOnly", true) }
        assertEquals(403, Api.get("workflow/editable?workflowName=legacy-dist").status)
    }

    @Test
    fun `the WorkflowDistributive action answers the workflow as a zip with the custom-field description`() {
        assertEquals(204, LegacyWorkflows.upload("legacy-action", rules("action"), project).status)
        val id = LegacyWorkflows.id("legacy-action")
        val answer = Api.get("action/WorkflowDistributive?id=$id", accept = "application/zip")
        assertEquals(200, answer.status)
        assertEquals("application/zip", answer.contentType)
        val files = Workflows.unzip(answer.body)
        assertTrue(files.keys.containsAll(listOf("action-a.js", "action-b.js")), files.keys.toString())
        // Exactly one entry must be a customFields*.xml file; it starts with an instance element
        // and names the attached project.
        val customFields = files.entries.single { it.key.startsWith("customFields") && it.key.endsWith(".xml") }.value
        assertTrue(customFields.trimStart().startsWith("<instance>"), customFields.take(200))
        assertTrue(customFields.contains("Project LEG"), customFields.take(200))

        // Both an unknown id and a missing id answer 404.
        assertEquals(404, Api.get("action/WorkflowDistributive?id=99-99999").status)
        assertEquals(404, Api.get("action/WorkflowDistributive").status)
    }

    @Test
    fun `users without the right are refused`() {
        assertEquals(204, LegacyWorkflows.upload("legacy-guarded", rules("guarded"), project).status)
        val id = LegacyWorkflows.id("legacy-guarded")
        for (path in listOf("workflow/editable", "workflow/editable?workflowName=legacy-guarded", "workflow/types", "workflow/stubs",
                "workflow/model?workflowName=legacy-guarded", "workflow/distributive/legacy-guarded.zip", "action/WorkflowDistributive?id=$id")) {
            assertEquals(403, Api.get(path, user = "john", accept = "*/*").status, path)
        }
        assertEquals(403, Api.delete("workflow/legacy-guarded", user = "john").status)
        // An unknown workflow name answers 404 even for a user who would be refused.
        assertEquals(404, Api.get("workflow/model?workflowName=no-such", user = "john", accept = "*/*").status)
        // jane may update SP but not this project: the upload is refused and leaves nothing
        assertEquals(403, LegacyWorkflows.upload("legacy-refused", rules("refused"), project, user = "jane").status)
        assertEquals(null, listed("legacy-refused"))
        // The refused upload left nothing behind, yet this user may still open the editor in
        // general.
        assertEquals(200, Api.get("workflow/editable", user = "jane").status)
        // The refused DELETE above left the guarded workflow in the listing.
        assertFalse(listed("legacy-guarded") == null)
    }
}
