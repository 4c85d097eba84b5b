/*
 * Turns a script object with an onSchedule handler into a scheduled stateless rule. After the base
 * visit, this visitor marks the rule as a cron event and stores the required cron string, an
 * optional mute flag and an issue provider built from the required search property.
 */
package jetbrains.youtrack.workflow.model.ruleVisitors

import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.IssuesProvider
import jetbrains.youtrack.workflow.model.SearchBasedIssueProvider
import jetbrains.youtrack.workflow.model.StatelessOnScheduleRule
import jetbrains.youtrack.workflow.model.StatelessRule
import org.mozilla.javascript.NativeFunction
import org.mozilla.javascript.NativeObject

class OnScheduleRuleVisitor : StatelessRuleVisitor(setOf("onSchedule")) {

  override fun createRule(jsRule: NativeObject) = StatelessOnScheduleRule()

  override fun visit(jsRule: NativeObject, ctx: VisitingContext): StatelessRule {
    // The cast holds only if the base visit returns the object made by createRule.
    val rule = super.visit(jsRule, ctx) as StatelessOnScheduleRule
    rule.event = Event.CRON
    rule.cronExp = jsRule.getRequiredProperty(ctx.toFqn("cron"), "string", String::class.java)
    rule.silent = jsRule.getProperty("muteUpdateNotifications", "boolean", Boolean::class.java) ?: false
    rule.setIssuesProvider(findIssueProvider(jsRule))
    return rule
  }

  private fun findIssueProvider(no: NativeObject): IssuesProvider {
    // A string search becomes a query-based provider; anything else must be the function allowed
    // by the type check.
    val property = no.getRequiredProperty("search", "string|function", arrayOf(CharSequence::class.java, NativeFunction::class.java))
    return if (property is CharSequence) {
      SearchBasedIssueProvider(property.toString())
    } else {
      SearchBasedIssueProvider(property as NativeFunction)
    }
  }
}
