/*
 * Entry visitor for a workflow script scope. It reads the exported rule and returns null when that
 * lookup yields null. Otherwise it requires an object with a target string, and it hands the
 * object to the visitor registered as target:<target> when that target is supported.
 */
package jetbrains.youtrack.workflow.model.ruleVisitors

import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.workflow.model.Rule
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable

class RootVisitor : ObjectVisitor<Rule?, Scriptable>(setOf("\$root\$")) {
  companion object {
    private val TARGETS = setOf("issue")
  }

  override fun visit(scope: Scriptable, ctx: VisitingContext): Rule? {
    scope.getProperty("rule", "Object", Object::class.java)?.let { rule ->
      if (rule !is NativeObject) {
        throw constructException(
            ctx.ruleName, localizer.localizedMsg("WorkflowRuleConstructor.Rule_should_export_a_property_called_rule_see_workflow_documentation_for_details"))
      }
      // Lower-casing lets Issue or ISSUE match the lowercase entries of TARGETS.
      val target = rule.getRequiredProperty(ctx.toFqn("target"), "string", String::class.java).toLowerCase()
      if (TARGETS.contains(target)) {
        return ctx.visit("target:$target", rule) as Rule
      } else {
        // The message names the rejected target and the supported ones, joined by commas.
        throw LocalizedLogicException(LocalizationObject(
            "RootVisitor.Unsupported_target_{0}_Supported_targets_are{1}_case_insensitive", arrayOf(target, TARGETS.joinToString())
        ))
      }
    }
    return null
  }
}
