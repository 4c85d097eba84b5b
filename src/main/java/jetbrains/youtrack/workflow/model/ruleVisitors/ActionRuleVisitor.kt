package jetbrains.youtrack.workflow.model.ruleVisitors

import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.StatelessActionRule
import jetbrains.youtrack.workflow.model.StatelessRule
import org.mozilla.javascript.NativeObject

/**
 * Reads a stateless action rule:
 *
 *   command : string   // becomes the rule event and, if no title is set, the title
 */
class ActionRuleVisitor : StatelessRuleVisitor(setOf("action")) {
  override fun createRule(jsRule: NativeObject): StatelessRule = StatelessActionRule()
  override fun visit(jsRule: NativeObject, ctx: VisitingContext): StatelessRule {
    val rule = super.visit(jsRule, ctx) as StatelessActionRule
    // The command is read under the current path prefix and must be present.
    val cmd: String = jsRule.getRequiredProperty(ctx.toFqn("command"))

    rule.event = Event(cmd)
    // A title the base visit already set is kept; otherwise the command text is also the title.
    if (rule.title == null) rule.title = cmd
    return rule
  }
}
