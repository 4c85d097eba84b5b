/*
 * Serves a workflow's rules as a child collection sub-resource, changing only creation so that
 * adding a rule to a read-only workflow is refused; debug mode lifts this check.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.gap.resource.metadata.MetaData
import jetbrains.mps.webr.runtime.util.ApplicationManager
import jetbrains.youtrack.gaprest.db.resource.ChildEntitySequenceResourceFactory
import jetbrains.youtrack.gaprest.db.resource.XodusChildEntitySequenceResource
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import kotlin.reflect.KMutableProperty1

object WorkflowRulesResourceFactory : ChildEntitySequenceResourceFactory<Workflow, WorkflowRule>(WorkflowRule::class.java) {
    override fun getSubResourceForEntity(parent: Workflow, property: KMutableProperty1<Workflow, Collection<WorkflowRule>>,
                                         meta: MetaData<Workflow, Collection<WorkflowRule>>): Any {
        return object : XodusChildEntitySequenceResource<Workflow, WorkflowRule>(parent, property, meta, targetType) {
            override fun doCreate(entity: WorkflowRule): WorkflowRule {
                // With readOnly true and debug mode off, a localized bad request is thrown; in
                // every other case creation goes to the base class.
                if (parent.readOnly && !ApplicationManager.isDebugMode()) {
                    throw LocalizedBadRequestException("Workflow.creation_of_rules_in_readonly_workflow_prohibited")
                } else {
                    return super.doCreate(entity)
                }
            }
        }
    }
}
