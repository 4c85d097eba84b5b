/*
 * Shows a workflow transition, taken from a given source state, as an entity. Its name, source and
 * target come from the event key and the two state names, and the wrapped objects are kept out of
 * JSON.
 */
package jetbrains.charisma.workflow.statemachine

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.workflow.model.State

open class Transition(@JsonIgnore val workFlowTransition: jetbrains.youtrack.workflow.model.Transition? = null, @JsonIgnore val sourceState: State? = null) : Entity() {
    open val name: String = workFlowTransition!!.event.key
    open val source: String = sourceState!!.name
    open val target: String = workFlowTransition!!.target.name

    /**
     * Joins source, event key and target with hyphens, so Open, start and Fixed give
     * Open-start-Fixed.
     */
    override val id: String get() = sourceState!!.name + "-" + workFlowTransition!!.event.key + "-" + workFlowTransition!!.target.name
}
