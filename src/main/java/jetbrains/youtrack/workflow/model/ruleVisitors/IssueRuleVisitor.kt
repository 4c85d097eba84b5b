/*
 * Dispatches a target:issue script object by its ruleType. The object and the same context go to
 * the visitor registered under that key. A type outside RULE_TYPES is rejected with a localized
 * exception that names the rule.
 */
package jetbrains.youtrack.workflow.model.ruleVisitors

import jetbrains.youtrack.api.l10n.getLocalizer
import jetbrains.youtrack.workflow.model.Rule
import org.mozilla.javascript.NativeObject

/**
 * Each entry must also be a registered visitor key, or ObjectVisitors.get throws
 * IllegalArgumentException.
 */
private val RULE_TYPES = setOf("onChange", "action", "onSchedule", "stateMachine")

class IssueRuleVisitor : ObjectVisitor<Rule, NativeObject>(setOf("target:issue")) {
  /**
   * rule name {
   *   ruleType : onChange | action | onSchedule | stateMachine   // the visitor registered under this key reads the rule
   * }
   */

  override fun visit(no: NativeObject, ctx: VisitingContext): Rule {
    val ruleType: String = no.getRequiredProperty(ctx.toFqn("ruleType"))
    if (ruleType !in RULE_TYPES) {
      throw constructException(ctx.ruleName, getLocalizer().localizedMsg("RootVisitor.Unsupported_rule_type_{0}_Supported_types_are_stateless_stateMachine_action_scheduledAction", ruleType))
    }
    // The cast requires the dispatched visitor to return a Rule.
    return ctx.visit(ruleType, no) as Rule
  }
}
