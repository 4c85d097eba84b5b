/*
 * Shared base type for workflow refactorings that adds nothing to the refactoring base.
 */
package jetbrains.youtrack.workflow.refactorings

import jetbrains.youtrack.refactoring.XdRefactoring

open class WorkflowRefactoring : XdRefactoring()
