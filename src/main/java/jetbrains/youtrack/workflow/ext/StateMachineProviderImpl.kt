/*
 * Connects raw persistence entities to workflow state machines: each entry point wraps its Entity
 * arguments in typed XD wrappers, looks up the StateMachine bound to the issue's project and the
 * field prototype, and then queries or drives it. A value is set by searching the machine's
 * current transitions for a non-time event whose target state is named like the wanted value,
 * recording that transition as selected in the request context, and then handling the event. When
 * no machine exists, lookups fail through getStateMachine, while hasStateMachine only reports
 * false.
 */
package jetbrains.youtrack.workflow.ext

import javax.ws.rs.core.Response

import jetbrains.charisma.context.ContextProvider
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.StateMachineProvider
import jetbrains.youtrack.gaprest.exception.LocalizedClientErrorException
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.StateMachine
import jetbrains.youtrack.workflow.model.TimeEvent

import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

import org.springframework.stereotype.Service

@Service("stateMachineProvider")
class StateMachineProviderImpl : StateMachineProvider {

    /**
     * Returns null when no event reaches a state with the value's name; matching is by name, so
     * two values with equal names resolve to the same event.
     */
    override fun getStateMachineEventToMove(issue: Entity, customField: Entity, fieldValue: Entity): String? {
        val xdIssue = issue.toXd<XdIssue>()
        val xdCustomField = customField.toXd<XdCustomFieldPrototype>()
        val xdFieldValue = fieldValue.toXd<XdField>()
        val matchingEvent = getMatchingEventOrNull(xdIssue, xdCustomField, xdFieldValue)
        return matchingEvent?.name
    }

    override fun setValueWithStateMachine(issue: Entity, field: Entity, targetValues: Iterable<Entity>) {
        val xdIssue = issue.toXd<XdIssue>()
        val xdCustomField = field.toXd<XdCustomFieldPrototype>()
        // The current value is unwrapped back to a raw Entity so that it can be compared with the
        // raw targetValues.
        val currentValue = (xdCustomField.getValue(xdIssue) as XdEntity?)?.entity

        if (currentValue in targetValues) {
            // we are already have the right value. Some transitions may have same result,
            // we suppose here that we also have same side effects, so it makes no difference to make these transitions
            return
        }

        // Targets are tried in iteration order and only the first reachable one is applied. For
        // targets [Fixed, Verified] where only Verified has a transition, Verified's event is
        // sent. The return exits the whole method, not just the lambda.
        targetValues.forEach {
            val expectedEvent = getMatchingEventOrNull(xdIssue, xdCustomField, it.toXd())
            if (expectedEvent != null) {
                sendEvent(xdIssue, getStateMachine(xdIssue.project.entity, xdCustomField.entity), expectedEvent)
                return
            }
        }

        // Reached only when no target had a matching event, which includes an empty targetValues.
        throw LocalizedClientErrorException(Response.Status.BAD_REQUEST, "IssueExt.No_event_fround")
    }

    private fun sendEvent(issue: XdIssue, stateMachine: StateMachine, event: Event) {
        // The transition is registered in the current context before the machine handles the
        // event.
        ContextProvider.getContext().addSelectedTransition(event.name, issue.entity)
        stateMachine.handle(event.name, issue.entity)
    }

    // Finds a non-time event having a transition whose target state is named like the given value
    fun getMatchingEventOrNull(xdIssue: XdIssue, xdField: XdCustomFieldPrototype, xdFieldValue: XdField): Event? {
        val stateMachine = getStateMachine(xdIssue.project.entity, xdField.entity)
        val targetName = xdFieldValue.name
        val transitions = stateMachine.getTransitions(xdIssue.entity)

        // find yields the first qualifying event in the map's key order. The !! assumes every key
        // has a transition list, and transitions without a target never match.
        return transitions.keys.asSequence()
                .filter { it !is TimeEvent }
                .find { event ->
                    transitions[event]!!.any { it.target != null && targetName == it.target.name }
                }
    }

    override fun hasStateMachine(project: Entity, prototype: Entity): Boolean {
        return StateMachine.getStateMachine(project, prototype) != null
    }

    /**
     * error() throws IllegalStateException, with the project and field names in the message.
     */
    fun getStateMachine(project: Entity, prototype: Entity): StateMachine {
        return StateMachine.getStateMachine(project, prototype)
            ?: error("No StateMachine rule found in project ${XdProject(project).name} for field ${XdCustomFieldPrototype(prototype).name}")
    }

    override fun getLocalizedState(issue: Entity, prototype: Entity): String {
        val project = XdIssue(issue).project
        return getStateMachine(project.entity, XdCustomFieldPrototype(prototype).entity).getLocalizedState(issue)
    }

    override fun getStateMachineName(project: Entity, prototype: Entity): String {
        return getStateMachine(project, prototype).fqName
    }
}
