/*
 * Wraps a single-value issue custom field whose value is driven by a project state machine. It
 * exposes two read-only lists: the events that can be fired from the current state, and the
 * non-timer transitions of every state. Both lists and updateFrom look up the state machine
 * through the issue's project and the field of its project custom field. The value is read from
 * the wrapped source, and direct writes are rejected, so a change has to go through updateFrom,
 * which fires an event. The two factory objects serve the lists as read-only sub-resources.
 */
package jetbrains.charisma.workflow.statemachine

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.customfields.common.DatabaseSingleValueIssueCustomField
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.workflow.model.EventContext
import jetbrains.youtrack.workflow.model.StateMachine
import jetbrains.youtrack.workflow.model.TimeEvent
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

/**
 * Value, possibleEvents and updateFrom dereference source or the issue with !!, so a wrapper built
 * with the default null source fails as soon as those are accessed.
 */
open class StateMachineIssueCustomField(@JsonIgnore val source: DatabaseSingleValueIssueCustomField<*>? = null) :
        DatabaseSingleValueIssueCustomField<DatabaseEntity>(source?.issue, (source?.projectCustomField)) {

    override val hasStateMachine: Boolean = true

    /**
     * It is null here; updateFrom only acts on an incoming entity that provides this property,
     * casts it to this class and requires it to be non-null.
     */
    open val event: Event?
        get() = null

    open val possibleEvents: List<Event> by readOnlyDelegate(PossibleEventsResourceFactory) {
        issue!!.project!!.entity.let { projectEntity ->
            val field = projectCustomField!!.field!!
            StateMachine.getStateMachine(projectEntity, field.entity)!!.let { stateMachine ->
                val context = EventContext(this.source!!.issue!!.entity, stateMachine)
                val possibleEvents = ArrayList<Event>()
                // Each list in the map adds at most one Event, so the result can be shorter than
                // the number of entries.
                stateMachine.getTransitions(context).values.forEach { transitionList ->
                    // only the first transition not driven by a timer is offered
                    val transition = transitionList.firstOrNull { it.event !is TimeEvent }
                    if (transition != null) {
                        val event = transition.event
                        // A transition with no target keeps the field in its current state, so the
                        // current state's name from loadState is reported as the target.
                        val target = transition.target?.name ?: stateMachine.loadState(context).name
                        possibleEvents.add(Event(event, target))
                    }
                }
                possibleEvents
            }
        }
    }

    /**
     * Unlike possibleEvents, this covers all states, not just the current one, and each timer-free
     * rule becomes a Transition paired with the state it leaves from.
     */
    open val allTransitions: List<Transition> by readOnlyDelegate(AllTransitionsResourceFactory) {
        issue!!.project!!.entity.let { projectEntity ->
            val field = projectCustomField!!.field!!
            StateMachine.getStateMachine(projectEntity, field.entity)!!.let { stateMachine ->
                stateMachine.states.values.flatMap { state ->
                    state.transitions.values.flatMap { rules ->
                        rules.asSequence().filter { it.event !is TimeEvent }.map { Transition(it, state) }.asIterable()
                    }
                }
            }
        }
    }

    override var value: DatabaseEntity? by nullableDelegate(
            {
                object : PropertyDelegate<StateMachineIssueCustomField, DatabaseEntity>() {
                    override fun getValue(thisRef: StateMachineIssueCustomField, property: KProperty<*>): DatabaseEntity? {
                        return this@StateMachineIssueCustomField.source!!.value
                    }

                    /**
                     * Writing the field directly always fails with a localized bad request; the
                     * state only changes by firing an event through updateFrom.
                     */
                    override fun setValue(thisRef: StateMachineIssueCustomField, property: KProperty<*>, value: DatabaseEntity?) {
                        throw LocalizedBadRequestException("StateMachineIssueCustomField.direct_update_of_state_machine_driven_field_forbidden")
                    }
                }
            });

    override val valueClass: KClass<DatabaseEntity>
        get() = throw UnsupportedOperationException()

    override fun updateFrom(that: Entity) {
        issue!!.project!!.entity.let { projectEntity ->
            val field = projectCustomField!!.field!!
            val stateMachine = StateMachine.getStateMachine(projectEntity, field.entity)!!
            // Anything in that other than the event is ignored; handle gets the event id and the
            // issue entity and does the state change itself.
            if (that.provides(StateMachineIssueCustomField::event)) {
                stateMachine.handle((that as StateMachineIssueCustomField).event!!.id, this.issue?.entity)
            }
        }
    }

    /**
     * It returns a ReadOnlySequenceWithSubResources over the parent and property and does not use
     * the filter argument.
     */
    object PossibleEventsResourceFactory: ReadOnlyResourceFactory<StateMachineIssueCustomField, List<Event>> {
        override fun getSubResourceForEntity(parent: StateMachineIssueCustomField, property: KProperty1<StateMachineIssueCustomField, List<Event>>, filter: ((StateMachineIssueCustomField, Any?) -> Boolean)?): Any? {
            return ReadOnlySequenceWithSubResources(parent, property)
        }
    }

    object AllTransitionsResourceFactory: ReadOnlyResourceFactory<StateMachineIssueCustomField, List<Transition>> {
        override fun getSubResourceForEntity(parent: StateMachineIssueCustomField, property: KProperty1<StateMachineIssueCustomField, List<Transition>>, filter: ((StateMachineIssueCustomField, Any?) -> Boolean)?): Any? {
            return ReadOnlySequenceWithSubResources(parent, property)
        }
    }
}
