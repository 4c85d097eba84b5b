/*
 * Builds a StatelessRule from a script object, matched by the onChange key unless a subclass
 * passes other keys. It relies on RuleVisitor.visit for the common parsing, then fixes the event
 * to BEFORE_FLUSH and attaches the action and guard read from the object.
 */
package jetbrains.youtrack.workflow.model.ruleVisitors

import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.StatelessRule
import org.mozilla.javascript.NativeObject

open class StatelessRuleVisitor(keys: Set<String> = setOf("onChange")): RuleVisitor<StatelessRule>(keys) {
    override fun createRule(jsRule: NativeObject): StatelessRule {
        return StatelessRule()
    }

    override fun visit(jsRule: NativeObject, ctx: ObjectVisitor.VisitingContext): StatelessRule {
        val rule: StatelessRule = super.visit(jsRule, ctx)
        rule.event = Event.BEFORE_FLUSH
        // Passes true here, while the onEnter and onExit lookups in StateMachineVisitor pass
        // false.
        rule.action = findAction(jsRule, ctx.toFqn("action"), true)
        rule.guard = findGuard(jsRule, ctx.toFqn("guard"))
        return rule
    }
}
