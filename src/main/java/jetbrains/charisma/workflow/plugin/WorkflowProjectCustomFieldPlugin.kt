/*
 * Wraps a project custom field as a plugin entity, hiding the field from JSON and exposing whether
 * the field's entity has a state machine.
 */
package jetbrains.charisma.workflow.plugin

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldPlugin
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.workflow.model.StateMachine

open class WorkflowProjectCustomFieldPlugin(@JsonIgnore val projectCustomField: ProjectCustomField) : Entity(), ProjectCustomFieldPlugin {
    override val id: String = clazz.name

    /**
     * Set once when the object is built, so a state machine added or removed later is not
     * reflected in this instance.
     */
    open val hasStateMachine: Boolean = StateMachine.getStateMachine(projectCustomField.entity) != null
}
