/*
 * Runs a rule's check for a project and keeps the problems it returns findable by id. getProblems
 * re-runs the check, drops the ids recorded for that project and rule pair, records the new ids
 * and stores each problem in the shared id map, so findProblem only sees problems from the latest
 * check of each pair.
 */
package jetbrains.youtrack.workflow.checker

import java.util.concurrent.ConcurrentHashMap

import jetbrains.charisma.main.LocalScoped
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.workflow.checker.problem.ValidationProblem

import org.springframework.stereotype.Component

/**
 * Caches a list of workflow rule problems in a project.
 */
@Component("cachingWorkflowRuleProblemChecker")
@LocalScoped
class CachingWorkflowRuleProblemChecker {
    private val knownProblems = ConcurrentHashMap<String, ValidationProblem>()
    private val problemsIdsByProjectAndRule = ConcurrentHashMap<Pair<XdProject, XdScript>, Iterable<String>>()

    /**
     * Must run before the new problems are stored: removing the old ids afterwards would also
     * erase fresh entries that reuse the same id.
     */
    private fun actualizeKnownProblemsList(project: XdProject, rule: XdScript, vps: Iterable<ValidationProblem>) {
        problemsIdsByProjectAndRule[project to rule]?.let {
            for (id in it) {
                knownProblems.remove(id)
            }
        }
        problemsIdsByProjectAndRule[project to rule] = vps.map { it.id }
    }

    /**
     * Serializes check, removal and storing so two calls cannot interleave their updates;
     * findProblem reads without this lock.
     */
    @Synchronized
    fun getProblems(project: XdProject, rule: XdScript): Iterable<ValidationProblem> {
        val vps: Iterable<ValidationProblem> = rule.checkRule(project)
        actualizeKnownProblemsList(project, rule, vps)
        for (p in vps) {
            knownProblems[p.id] = p
        }
        return vps
    }

    fun findProblem(id: String): ValidationProblem? = knownProblems[id]
}
