/*
 * Turns a script rule object into a StateMachine. After RuleVisitor.visit builds the common parts,
 * it reads the state field name and walks each entry of the states object, registering the state,
 * its onEnter/onExit actions and each of its transitions with an event, guard, action and target.
 * Both state keys and transition targets are collected so the state field can be declared as an
 * enum field allowing all of them. The single-initial-state check runs only after every state has
 * been read.
 */
package jetbrains.youtrack.workflow.model.ruleVisitors

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.workflow.model.Action
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.Guard
import jetbrains.youtrack.workflow.model.SimpleState
import jetbrains.youtrack.workflow.model.StateMachine
import jetbrains.youtrack.workflow.requirement.FieldRequirement
import jetbrains.youtrack.workflow.requirement.TypeRequirement
import org.mozilla.javascript.NativeObject

public class StateMachineVisitor : RuleVisitor<StateMachine>(setOf("stateMachine")) {
    override fun createRule(jsRule: NativeObject): StateMachine {
        return StateMachine()
    }

    override fun visit(jsRule: NativeObject, ctx: ObjectVisitor.VisitingContext): StateMachine {
        val rule: StateMachine = super.visit(jsRule, ctx)
        // fieldName is mandatory and must be a string; it becomes stateFieldName, which selects or
        // names the field requirement built below.
        rule.stateFieldName = jsRule.getRequiredProperty(ctx.toFqn("fieldName"), "string", String::class.java)
        // A set, so a target named by several transitions, or also used as a state key, is kept
        // once.
        val fieldValues: MutableSet<String> = mutableSetOf()
        var initialStateNames: Array<String> = arrayOf()
        val stateObjects: NativeObject = jsRule.getRequiredProperty(ctx.toFqn("states"), "Object", NativeObject::class.java)
        for (entry in stateObjects.entries) {
            val stateName: String = entry.key.toString()
            val state:SimpleState = rule.getState(true, stateName)
            fieldValues += stateName
            rule.states[stateName] = state
            val stateObject: NativeObject = entry.value as NativeObject
            // Only a literal true counts; a missing initial property gives null and the state is
            // not treated as initial.
            if (stateObject.getProperty(ctx.toFqn("states.${stateName}.initial"), "boolean", Boolean::class.java) == true) {
                initialStateNames = initialStateNames.plus(stateName)
            }
            state.enter = findAction(stateObject, ctx.toFqn(ctx.toFqn("states.${stateName}.onEnter")), false)
            state.exit = findAction(stateObject, ctx.toFqn(ctx.toFqn("states.${stateName}.onExit")), false)
            for (transitionEntry in stateObject.getRequiredProperty(ctx.toFqn("transitions"), "Object", NativeObject::class.java).entries) {
                val transitionName: String = transitionEntry.key.toString()
                val transitionObject: NativeObject = transitionEntry.value as NativeObject
                // after may be an Int or a Double; when it is present the transition is timed
                // instead of bound to a named event.
                val after:Any? = transitionObject.getProperty(ctx.toFqn("states.${stateName}.transitions.${transitionName}.after"), "number|number", arrayOf(Int::class.javaObjectType, Double::class.javaObjectType))
                val action: Action? = findAction(transitionObject, ctx.toFqn("states.${stateName}.transition.${transitionName}.action"), false)
                // Example: after = 2.5 (Double) becomes 2L because toLong truncates, while after =
                // 60000 (Int) becomes 60000L.
                val event:Event = when (after) {
                    null -> state.createEvent(transitionName)
                    else ->
                        state.createTimeEvent(rule, (after as? Int)?.toLong() ?: (after as Double).toLong())
                }
                val guard:Guard? = findGuard(transitionObject, ctx.toFqn("states.${stateName}.transition.${transitionName}.guard"))
                // targetState is required, and its name is added to fieldValues even when it is
                // not one of the keys of the states object.
                val targetState = transitionObject.getRequiredProperty(ctx.toFqn("states.${stateName}.transitions.${transitionName}.targetState"), "string", String::class.java)
                fieldValues += targetState
                state.addTransition(event, guard, action, rule.getState(true, targetState))
            }
        }
        // Example: with "Open" and "Closed" both marked initial, the second message is raised with
        // "Open, Closed".
        if (initialStateNames.isEmpty()) {
            throw ObjectVisitor.constructException(ctx.ruleName, localizer.localizedMsg("StateMachineVisitor.A_state_machine_must_have_one_initial_state"))
        } else if (initialStateNames.size in 2..1000) {
            throw ObjectVisitor.constructException(ctx.ruleName, localizer.localizedMsg("StateMachineVisitor.A_state_machine_can_have_only_one_initial_state_but_has_{0}_marked_as_initial", initialStateNames.joinToString()))
        }
        // register the state field with every state name as an allowed value
        val stateField:FieldRequirement = rule.requirements.first().fields?.find { it.name == rule.stateFieldName } ?: FieldRequirement(rule.stateFieldName).apply {
            type = TypeRequirement("EnumField").apply {
                values = emptyList()
            }
        }
        rule.requirements.first().fields = rule.requirements.first().fields.union(listOf(stateField))
        // Runs after the field has been attached, so the widened value list shows on the same
        // object held in the requirement's fields.
        stateField.type.values = stateField.type.values.union(fieldValues)
        return rule
    }
}
