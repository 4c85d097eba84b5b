/*
 * Spring component that fills the EVENT prefix tree with the events of every state machine rule
 * found among the stored scripts. It then follows rule loading and unloading through a listener.
 * init sets the installer name after construction. install creates the tree, adds the current
 * machines and then registers the listener, so rule changes made after install still reach the
 * tree.
 */
package jetbrains.youtrack.workflow.parser

import javax.annotation.PostConstruct

import jetbrains.charisma.main.LocalScoped
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.model.StateMachine
import jetbrains.youtrack.workflow.persistent.RuleListener
import jetbrains.youtrack.workflow.persistent.WorkflowRuleMethods
import jetbrains.youtrack.workflow.persistent.loadedRulesLocal

import kotlinx.dnq.query.asIterable

import org.springframework.stereotype.Component

@LocalScoped
@Component
class StatefulEventInstaller: EventInstaller("EVENT") {

    @PostConstruct
    fun init() {
        setName("StatefulEventInstaller")
    }

    /**
     * Recomputed on each access: it queries all scripts and keeps only the rules that are state
     * machines.
     */
    private val stateMachines: Iterable<StateMachine>
        get() = XdScript
                .all()
                .asIterable()
                .map { WorkflowRuleMethods.getRule(it.entity) }
                .filterIsInstance<StateMachine>()

    override fun install() {
        super.install()
        for (machine in stateMachines) add(machine)

        // Only StateMachine rules get through; this listener ignores other kinds of rule.
        loadedRulesLocal.addRuleListener(object : RuleListener {
            override fun addedRule(rule: Rule) {
                if (rule is StateMachine) {
                    add(rule)
                }
            }

            override fun removedRule(rule: Rule) {
                if (rule is StateMachine) {
                    remove(rule)
                }
            }
        })
    }


    /**
     * Each entry of getEvents leads to one addEvent call with the machine as the rule. An event
     * that shares its key with another machine's event is therefore inserted only once.
     */
    fun add(machine: StateMachine) {
        for (entry in machine.getEvents().entries) {
            addEvent(entry.value, machine)
        }
    }

    fun remove(machine: StateMachine) {
        for (entry in machine.getEvents().entries) {
            removeEvent(entry.value, machine)
        }
    }

    override fun createFieldValue(entity: Event, matchingStart: Int): StatefulEventFieldValue {
        return StatefulEventFieldValue(entity, matchingStart)
    }
}
