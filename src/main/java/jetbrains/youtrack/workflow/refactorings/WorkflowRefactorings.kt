/*
 * Collects every Spring bean of the workflow refactoring type through optional autowiring and
 * returns that injected list, unchanged, as this refactoring list's refactorings.
 */
package jetbrains.youtrack.workflow.refactorings

import jetbrains.charisma.refactoring.Refactoring
import jetbrains.charisma.refactoring.RefactoringList

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class WorkflowRefactorings : RefactoringList() {
    @Autowired(required = false)
    private lateinit var workflowRefactorings: List<WorkflowRefactoring>

    override val refactorings: List<Refactoring> get() = workflowRefactorings
}
