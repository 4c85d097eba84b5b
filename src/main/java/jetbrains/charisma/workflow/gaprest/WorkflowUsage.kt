/*
 * Links a project to a workflow for REST exchange. The workflow is held through a delegate, and
 * the id and the broken-rules flag are read from it. An incoming update must carry a non-null
 * workflow, which is resolved with find() before it is applied.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.workflow.checker.hasBrokenRules

open class WorkflowUsage(
        var project: Project? = null
) : DelegateProvider<Entity>(), Secured {
    open var workflow: Workflow? by nullableDelegate()

    override val id: String get() = workflow!!.id
    /**
     * Throws if either the workflow or the project is unset, because both are dereferenced with
     * !!.
     */
    val isBroken: Boolean get() = workflow!!.xdEntity.hasBrokenRules(project!!.xdEntity)

    override fun updateFrom(that: Entity) {
        super<DelegateProvider>.updateFrom(that)
        // The check runs only when the submitted entity actually supplies the workflow field;
        // updates that omit it keep the current workflow.
        if (that is WorkflowUsage && that.provides(WorkflowUsage::workflow)) {
            if (that.workflow == null) {
                throw LocalizedBadRequestException("WorkflowUsage.Field_workflow_can_t_be_null")
            }
            // resolve the submitted workflow to its persistent counterpart
            apply(that, WorkflowUsage::workflow) { it.workflow!!.find() }
        }
    }

    /**
     * A usage with no project grants access; otherwise access follows the project's update right.
     */
    override fun canAccess() = project?.canUpdate() ?: true
}
