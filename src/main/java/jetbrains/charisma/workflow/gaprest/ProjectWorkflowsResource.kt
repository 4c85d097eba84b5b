/*
 * Exposes the workflows attached to a project under the path "workflows", using the same access
 * model as the rules resource. Listing builds a WorkflowUsage for each script package of the
 * project. Applying binds the submitted usage to the project and attaches its workflow. Deleting
 * detaches it. Read access is checked when the resource is invoked, and writes go through the
 * project's assertUpdateAccess.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.plugin.PluginResource
import jetbrains.gap.resource.components.impl.entity.RootEntitySequenceResource
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.exception.fieldRequiredError
import jetbrains.youtrack.gaprest.exception.LocalizedFieldException
import jetbrains.youtrack.workflow.persistence.scriptPackages
import jetbrains.youtrack.workflow.persistent.WorkflowMethods

import kotlinx.dnq.query.toList

/**
 * GAP Resource for querying usages of workflow within a project.
 */
class ProjectWorkflowsResource : PluginResource<Project> {
    override val path: String = "workflows"

    override fun invoke(item: Project): Any {
        assertAccess(item.canUpdate() || hasPermission(loggedInUser, Permission.ADMIN_READ_APP))
        return object : RootEntitySequenceResource<WorkflowUsage> {
            override fun doApply(entity: WorkflowUsage): WorkflowUsage {
                // The project is assigned to the usage returned by super.doApply before the
                // workflow is checked.
                return super.doApply(entity).also {
                    it.project = item
                    // When the let yields null, for example because no workflow was given, the
                    // elvis branch raises a localized field-required error naming the workflow
                    // field.
                    it.workflow?.let {
                        WorkflowMethods.attach(it.entity, item.entity)
                    } ?: throw LocalizedFieldException(WorkflowUsage::workflow.name, WorkflowUsage::class.java,
                            fieldRequiredError(WorkflowUsage::class.java, WorkflowUsage::workflow.name),
                            "WorkflowUsage.workflow_is_required"
                    )
                }
            }

            override fun doDelete(entity: WorkflowUsage) {
                // The workflow must be set; !! throws otherwise.
                WorkflowMethods.detach(entity.workflow!!.entity, item.entity)
            }

            override val baseType = WorkflowUsage::class

            // toList materializes the scriptPackages query before mapping. Each element becomes a
            // new WorkflowUsage for this project, with its workflow wrapped as a Workflow entity.
            override val all
                get() = item.xdEntity.scriptPackages.toList().map {
                    WorkflowUsage(item).apply {
                        workflow = XodusDatabase.wrap(Workflow::class.java, it.entity)
                    }
                }.asSequence()

            override fun assertUpdateAccess() {
                item.assertUpdateAccess()
            }
        }
    }
}
