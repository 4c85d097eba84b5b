/*
 * Keeps scheduled stateless workflow rules running for as long as this component lives. On
 * construction it starts every StatelessOnScheduleRule found among all scripts and then subscribes
 * to the loaded-rules registry, so that rules added or removed later are started or stopped. Rules
 * of other types are ignored everywhere. Execution notifications go to an optional listener bean.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.charisma.main.LocalScoped
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.model.StatelessOnScheduleRule
import jetbrains.youtrack.workflow.persistent.RuleListener
import jetbrains.youtrack.workflow.persistent.WorkflowRuleMethods
import jetbrains.youtrack.workflow.persistent.loadedRulesLocal

import kotlinx.dnq.query.asIterable

import mu.KLoggable
import mu.KLogger

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("statelessOnScheduleRulesListener")
@LocalScoped
class StatelessOnScheduleRulesListener private constructor() : RuleListener {

    @Autowired(required = false)
    var statelessRulesExecutionListener: StatelessRuleExecutionListener? = null

    /**
     * Runs once per instance; the constructor is private, so instances are created by the
     * container.
     */
    init {
        startRules()
        loadedRulesLocal.addRuleListener(this)
    }

    private fun startRules() {
        XdScript.all().asIterable().forEach {
            (WorkflowRuleMethods.getRule(it.entity) as? StatelessOnScheduleRule)?.start()
        }
    }

    fun stopRules() {
        XdScript.all().asIterable().forEach {
            val rule = WorkflowRuleMethods.getRule(it.entity)
            if (rule is StatelessOnScheduleRule) {
                // A failure stopping one rule is logged and the loop goes on with the remaining
                // scripts, whereas in startRules an exception ends the loop.
                try {
                    rule.stop()
                } catch (e: Exception) {
                    logger.error("Error while stopping rule [${it.name}]", e)
                }
            }
        }
    }

    /**
     * The elvis to Unit makes both overrides return Unit when the rule is not a scheduled one.
     */
    override fun addedRule(rule: Rule) = (rule as? StatelessOnScheduleRule)?.start() ?: Unit
    override fun removedRule(rule: Rule) = (rule as? StatelessOnScheduleRule)?.stop() ?: Unit

    /**
     * Does nothing when no StatelessRuleExecutionListener bean was injected.
     */
    fun ruleHasExecuted(ruleName: String) {
        statelessRulesExecutionListener?.ruleHasExecuted(ruleName)
    }

    companion object : KLoggable {
        override val logger: KLogger = logger()
    }
}
