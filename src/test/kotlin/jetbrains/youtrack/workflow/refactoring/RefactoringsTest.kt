/*
 * Checks that applyRefactorings runs a refactoring only while its name is missing from the
 * application's applied list. Two archived usages of one rule in one project are created, and the
 * name is removed from the list. The first run leaves one active usage. Two more are then created,
 * and the second run, with the name recorded again, leaves them alone: 1 + 2 = 3.
 */
package jetbrains.youtrack.workflow.refactoring

import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.workflow.persistent.ScriptUsageImpl
import jetbrains.youtrack.workflow.persistent.WorkflowRuleMethods
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testsupport.Api
import testsupport.Projects
import testsupport.Store
import testsupport.Workflows
import testsupport.Workflows.onChange

class RefactoringsTest {
    @Test
    fun `a refactoring applies to the data that needs it, once`() {
        val project = Projects.create("REF", "Priority")
        val workflow = Workflows.create("refactored", mapOf("r" to onChange("R")))
        // The refactoring's name is the key stored in appliedRefactoringNames.
        val name = RefactoringGetRidOfScriptUsageArchived().name
        // Counts the active usages of the workflow's only rule; single() requires exactly one
        // rules link.
        fun usages() = Store.tx {
            val script = Store.entity(workflow).getLinks("rules").single()
            WorkflowRuleMethods.getActiveUsages(script).count()
        }
        fun duplicate() = Store.tx {
            val script = Store.entity(workflow).getLinks("rules").single()
            val p = jetbrains.youtrack.persistent.XdProject.findByShortName(project)!!.entity
            // Both usages are for the same project and script, which gives the refactoring
            // duplicates to reduce.
            repeat(2) { ScriptUsageImpl.constructor(p, script).setProperty("archived", true) }
        }
        duplicate()
        // The list is stored as names joined by newlines; removing this one makes the next run
        // treat the refactoring as not yet applied.
        Store.tx { XdApplicationMetaData.get().entity.setProperty("appliedRefactoringNames",
            XdApplicationMetaData.get().appliedRefactorings.minus(name).joinToString("\n")) }
        Api.host.applyRefactorings()
        assertEquals(1, usages())
        duplicate()
        Api.host.applyRefactorings()
        // The two new usages stay as they are because the first run recorded the name: 1 + 2 = 3.
        assertEquals(3, usages())
    }
}
