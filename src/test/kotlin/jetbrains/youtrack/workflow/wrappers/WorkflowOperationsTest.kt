/*
 * Calls WorkflowOperations from a rule script through Packages and reads the results from the
 * description that the rule writes.
 */
package jetbrains.youtrack.workflow.wrappers

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testsupport.Issues
import testsupport.Projects
import testsupport.Workflows.onChange

class WorkflowOperationsTest {
    @Test
    fun `a rule finds issues by a search and a field's values`() {
        val project = Projects.create("OPS", "Priority")
        Issues.create("major one", mapOf("Priority" to "Major"), project = project)
        Issues.attach("operations", mapOf("find" to onChange("Find", guard = "ctx.issue.summary == 'finder'", action =
            "var ops = Packages.jetbrains.youtrack.workflow.wrappers.WorkflowOperations; " +
            "var found = ops.getIssues(null, ctx.issue.reporter, null, 'project: $project Priority: Major'); " +
            "ctx.issue.description = found.length + ' ' + found[0].summary + ' ' + ops.getValuesFor(null, ctx.issue.project, 'Priority').length;")),
            project = project)
        // "1 major one 4" is built as: one issue matches the search, its summary, then the four
        // values of Priority in the project; the guard limits the rule to the finder issue.
        assertEquals("1 major one 4", Issues.create("finder", project = project).json["description"].asText())
    }
}
