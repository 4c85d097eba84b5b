/*
 * Caches workflow rules loaded from script entities, keyed by persistent entity id, together with
 * per-project state machine maps, action rule sets and rule applicability results. Every lookup
 * reattaches the given entity first. Results for new, unsaved entities are computed on each call
 * and never cached. Adding or removing a script resolves its rule and then notifies each
 * registered listener, logging any listener exception and going on. The clear methods are nested:
 * clearAll also drops loaded rules, clear drops only the project caches, and clearIsApplicable
 * drops only the applicability results.
 */
package jetbrains.youtrack.workflow.persistent

import com.jetbrains.teamsys.dnq.database.reattach
import java.util.concurrent.ConcurrentHashMap
import jetbrains.charisma.main.LocalScoped
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.api.l10n.YouTrackLocalizer
import jetbrains.youtrack.api.l10n.getLocalizer
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.persistence.ScriptImpl
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.workflow.checker.isValid
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.model.StateMachine
import jetbrains.youtrack.workflow.model.StatelessActionRule
import kotlinx.dnq.toXd
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("loadedRulesLocal")
@LocalScoped
class LoadedRulesLocalImpl : LoadedRulesLocal {

    @Autowired
    lateinit var youtrackLocalizer: YouTrackLocalizer

    /**
     * Each value is a loaded Rule, LoadedRules.NOTHING when loading gave no rule, or ERROR when
     * loading threw. Only Rule values reach callers, so a failed script is not retried until
     * clearAll.
     */
    private val rules = ConcurrentHashMap<EntityId, Any>()

    private val stateMachineFields = ConcurrentHashMap<XdProject, Map<String, StateMachine>>()
    private val actionRules = ConcurrentHashMap<XdProject, Set<StatelessActionRule>>()

    /**
     * Per project, maps a rule's fqName to the cached result of its validity check.
     */
    private val ruleIsApplicable = ConcurrentHashMap<XdProject, MutableMap<String, Boolean>>()

    override fun clearAll() {
        rules.clear()
        clear()
    }

    override fun clear() {
        stateMachineFields.clear()
        actionRules.clear()

        clearIsApplicable()
    }

    override fun clearIsApplicable() {
        ruleIsApplicable.clear()
    }

    /**
     * getRule loads and caches the rule as a side effect, and a null result means no listener is
     * told.
     */
    override fun scriptAdded(script: Entity) {
        getRule(script)?.let {
            listeners.forEach { listener ->
                try {
                    listener.addedRule(it)
                } catch (e: Exception) {
                    logger.error(e) { "Exception while notifying listener: " }
                }
            }
        }
    }

    override fun scriptRemoved(script: Entity) {
        doRemoveRule(script)?.let {
            listeners.forEach { listener ->
                try {
                    listener.removedRule(it)
                } catch (e: Exception) {
                    logger.error(e) { "Exception while notifying listener: " }
                }
            }
        }
    }

    /**
     * Returns the cached entry, which may be a NOTHING or ERROR marker, or else whatever the
     * registry gives for a predefined script. Null means nothing is known yet, and getRule then
     * falls back to loading.
     */
    private fun doGetRule(ruleEntity: Entity): Any? {
        val id = (ruleEntity as TransientEntity).persistentEntity.id
        val rule = rules[id]
        return rule ?: getLoadedRules().getPredefinedRuleOrNothing(ruleEntity)
    }

    /**
     * A predefined rule wins and is not cached here. Otherwise the result is stored before
     * returning; on a RuntimeException the id is marked ERROR first, so later lookups return null
     * instead of reloading.
     */
    private fun doPutRule(ruleEntity: Entity): Rule? {
        getLoadedRules().getPredefinedRule(ruleEntity)?.let { return it }

        val id = (ruleEntity as TransientEntity).persistentEntity.id
        try {
            val rule = doLoadRule(ruleEntity)
            rules[id] = rule ?: LoadedRules.NOTHING
            return rule
        } catch (e: RuntimeException) {
            rules[id] = ERROR
            throw e
        }
    }

    private fun doLoadRule(ruleEntity: Entity): Rule? {
        // An incompatible workflow yields null, which doPutRule stores as NOTHING.
        if (!ruleEntity.toXd<XdScript>().workflow.isCompatible()) return null

        // Rules are always loaded in the server locale, whatever the current user's locale.
        return youtrackLocalizer.doInServerLocale { WorkflowRuleMethods.loadRule(ruleEntity) }
    }

    /**
     * A new script has no cache entry, so nothing is removed for it. A predefined rule is returned
     * in preference to the removed entry, and a NOTHING or ERROR marker gives null.
     */
    private fun doRemoveRule(script: Entity): Rule? {
        val rule = (script as? TransientEntity)?.reattach()?.let {
            // The entry of a script is dropped even when its text is a predefined one again (a
            // restore), so the rule loaded from the edited text doesn't stay in the cache.
            val removed = if (it.isNew) null else rules.remove(it.persistentEntity.id)
            getLoadedRules().getPredefinedRule(it) ?: removed
        }
        if (rule is Rule) return rule
        return null
    }

    /**
     * A non-transient entity, or one that can't be reattached, gives null. A new script is loaded
     * on every call without caching, while a saved one comes from the cache or is loaded and
     * stored.
     */
    override fun getRule(script: Entity?): Rule? {
        (script as? TransientEntity)?.let {
            val reattachedScript = it.reattach() ?: return null
            if (!it.isNew) {
                val rule = doGetRule(reattachedScript) ?: doPutRule(reattachedScript)

                return if (rule is Rule) rule else null
            }
            return doLoadRule(reattachedScript)
        }
        return null
    }

    /**
     * A new project gets a map built from no rules. A saved project's map is built once from the
     * predefined rules for its attached scripts, in the server locale, and then cached.
     */
    override fun getFieldToStateMachine(project: Entity): Map<String, StateMachine> {
        val xdProject = ((project as? TransientEntity)?.reattach()) ?.toXd<XdProject>() ?: return emptyMap()
        if (xdProject.isNew) {
            return StateMachine.createStateMachineFieldsMap(xdProject.entity, emptyList())
        }
        else {
            return stateMachineFields[xdProject] ?: StateMachine.createStateMachineFieldsMap(xdProject.entity,
                getLoadedRules().getPredefinedRulesForProject(xdProject.entity,
                    getLocalizer().serverLocale, WorkflowRuleMethods.getAttachedScripts(project)))
                .also { stateMachineFields[xdProject] = it }
        }
    }

    override fun getActionRulesForProject(project: Entity): Set<StatelessActionRule> {
        val reattachedProject = ((project as? TransientEntity)?.reattach()) ?.toXd<XdProject>() ?: return emptySet()
        if (reattachedProject.isNew) {
            return collectActionRulesForProject(reattachedProject)
        } else {
            return actionRules[reattachedProject]
                ?: collectActionRulesForProject(reattachedProject).also { actionRules[reattachedProject] = it }
        }
    }

    /**
     * Custom rules are attached scripts whose text is not an unmodified predefined one. Those that
     * are not StatelessActionRule become null and are dropped by filterIsInstance, together with
     * predefined rules of other kinds, and toSet removes duplicates.
     */
    private fun collectActionRulesForProject(project: XdProject): Set<StatelessActionRule> {
        val usedRules = WorkflowRuleMethods.getAttachedScripts(project.entity).toList()
        val customRules = usedRules.filter { !ScriptImpl().isPredefinedUnmodified(it) }
            .map { WorkflowRuleMethods.getRule(it) as? StatelessActionRule }
        val predefinedRules = getLoadedRules().getPredefinedRulesForProject(project.entity,
            getLocalizer().serverLocale, usedRules)
        return (customRules + predefinedRules).filterIsInstance<StatelessActionRule>().toSet()
    }

    /**
     * A null rule counts as applicable. A project that can't be reattached counts as not
     * applicable.
     */
    override fun isApplicable(project: Entity?, rule: Rule?): Boolean {
        if (rule == null) return true
        val reattachedProject = (project as? TransientEntity)?.reattach()?.toXd<XdProject>() ?: return false

        val rulesForProject = if (reattachedProject.isNew) {
            // results for new projects are not cached
            null
        } else {
            ruleIsApplicable[reattachedProject]
                ?: ConcurrentHashMap<String, Boolean>().also { ruleIsApplicable[reattachedProject] = it }
        }

        val isValid = rulesForProject?.get(rule.fqName)
        if (isValid != null) {
            return isValid
        }

        val isRuleValidForProject = rule.isValid(project.toXd())
        // The result is cached by fqName, so two rules with the same fqName share one entry.
        rulesForProject?.put(rule.fqName, isRuleValidForProject)

        return isRuleValidForProject
    }

    override fun addRuleListener(listener: RuleListener) {
        this.listeners.add(listener)
    }

    override fun removeRuleListener(listener: RuleListener) {
        this.listeners.remove(listener)
    }

    /**
     * Listeners are notified in the order they were added.
     */
    private val listeners = ArrayList<RuleListener>()

    companion object : KLogging() {
        // Identity-only marker for a script whose load threw.
        internal val ERROR = Any()
    }
}
