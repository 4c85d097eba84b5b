/*
 * Exposes a singleton flag that is true when no predefined workflows remain to restore. Submitting
 * isDefault as true restores all of them; any other update leaves the state unchanged.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class WorkflowsRestoreStatus : SingletonEntity() {
    open val isDefault: Boolean get() = predefinedWorkflowsLoader.hasWorkflowsToRestore().not()

    override fun updateFrom(that: Entity) {
        val status = that as WorkflowsRestoreStatus

        if (that.provides(WorkflowsRestoreStatus::isDefault) && status.isDefault) {
            predefinedWorkflowsLoader.restoreAll()
        }
    }
}
