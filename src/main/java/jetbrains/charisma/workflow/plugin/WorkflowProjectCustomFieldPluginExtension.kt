/*
 * A Spring service named "workflow" that turns each project custom field into a workflow plugin
 * object.
 */
package jetbrains.charisma.workflow.plugin

import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldPluginExtension
import org.springframework.stereotype.Service

@Service
class WorkflowProjectCustomFieldPluginExtension : ProjectCustomFieldPluginExtension {

    fun getName(): String {
        return "workflow";
    }

    /**
     * Builds a new wrapper on every call, so its state-machine flag is current as of this call.
     */
    override fun get(resource: ProjectCustomField): WorkflowProjectCustomFieldPlugin {
        return WorkflowProjectCustomFieldPlugin(resource)
    }
}
