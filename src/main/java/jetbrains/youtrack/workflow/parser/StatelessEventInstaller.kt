/*
 * Spring component, registered as localActionsInstaller, that keeps the ACTION prefix tree in step
 * with stateless action rules. Each rule contributes its single event. install builds a fresh tree
 * and re-adds the events of every stored action rule. It then registers the shared listener, which
 * adds rules as they are loaded and removes them as they are unloaded.
 */
package jetbrains.youtrack.workflow.parser

import javax.annotation.PostConstruct

import jetbrains.charisma.main.LocalScoped
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.model.StatelessActionRule
import jetbrains.youtrack.workflow.persistent.RuleListener
import jetbrains.youtrack.workflow.persistent.WorkflowRuleMethods
import jetbrains.youtrack.workflow.persistent.loadedRulesLocal

import kotlinx.dnq.query.asIterable

import org.springframework.stereotype.Component

@Component("localActionsInstaller")
@LocalScoped
class StatelessEventInstaller : EventInstaller("ACTION") {

    @PostConstruct
    fun init() {
        setName("StatelessEventInstaller")
    }

    private val actionRules: Iterable<StatelessActionRule>
        get() = XdScript
                .all()
                .asIterable()
                .map { WorkflowRuleMethods.getRule(it.entity) }
                .filterIsInstance<StatelessActionRule>()

    override fun install() {
        // This puts a new empty tree in place, but the events map still holds the rule sets from
        // before.
        super.install()
        // Emptying each rule's set first means the later addEvent finds no entry and inserts the
        // event into the new tree. Without this step, addEvent would only join the old set and the
        // event would never reach the new tree.
        for (rule in actionRules) {
            remove(rule)
        }
        for (rule in actionRules) {
            add(rule)
        }

        // One listener, registered again in place of the earlier install's.
        loadedRulesLocal.removeRuleListener(ruleListener)
        loadedRulesLocal.addRuleListener(ruleListener)
    }

    /**
     * Created once per instance, so every install passes the same object to removeRuleListener and
     * addRuleListener.
     */
    private val ruleListener = object : RuleListener {
        override fun addedRule(rule: Rule) {
            if (rule is StatelessActionRule) {
                add(rule)
            }
        }

        override fun removedRule(rule: Rule) {
            if (rule is StatelessActionRule) {
                remove(rule)
            }
        }
    }

    /**
     * A stateless rule has exactly one event, so one addEvent call covers it.
     */
    fun add(rule: StatelessActionRule) {
        addEvent(rule.event, rule)
    }

    fun remove(rule: StatelessActionRule) {
        removeEvent(rule.event, rule)
    }

    override fun createFieldValue(entity: Event, matchingStart: Int): StatelessEventFieldValue {
        return StatelessEventFieldValue(entity, matchingStart)
    }
}
