/*
 * Decides whether a state machine rule is valid in a project by running its check. During request
 * processing, results are memoized per project and rule pair in a map kept as a request attribute,
 * so repeated checks in one request reuse the first result. Outside a request, every call
 * recomputes.
 */
package jetbrains.youtrack.workflow.checker

import java.util.concurrent.ConcurrentHashMap

import jetbrains.charisma.main.LocalScoped
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.workflow.model.StateMachine

import kotlinx.dnq.toXd

import org.springframework.stereotype.Service

import webr.framework.controller.BaseApplication

@LocalScoped
@Service("statmachineValidityChecker")
open class StatemachineCachedValidityCheckerImpl : StatemachineCachedValidityChecker {
    override fun isValid(project: Entity, rule: StateMachine): Boolean {
        if (BaseApplication.isInsideRequestProcessing()) {
            return requestCache.getOrPut(project to rule) { calculateValidity(project, rule) }
        }
        return calculateValidity(project, rule)
    }

    /**
     * Created on the first access within a request and stored under CACHE_ID, so later accesses in
     * the same request get the same map.
     */
    private val requestCache: MutableMap<Pair<Entity, StateMachine>, Boolean>
        get() {
            val attr: Any? = BaseApplication.getRequest().getAttribute(CACHE_ID)
            if (attr != null) {
                return attr as MutableMap<Pair<Entity, StateMachine>, Boolean>
            }
            val result = ConcurrentHashMap<Pair<Entity, StateMachine>, Boolean>()
            BaseApplication.getRequest().setAttribute(CACHE_ID, result)
            return result
        }

    fun calculateValidity(project: Entity, rule: StateMachine): Boolean {
        return rule.isValid(project.toXd())
    }

    companion object {
        val CACHE_ID: String = "stateMachineValidityCache"
    }
}
