/*
 * Extension functions that find which workflow rules attached to a project fail validation. A rule
 * is judged either through WorkflowRuleMethods.isApplicable or by re-running its WorkflowChecker,
 * and getBrokenRulesForChange compares the two around a tentative change.
 */
package jetbrains.youtrack.workflow.checker

import jetbrains.charisma.main.isEmpty
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.revert
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.workflow.checker.problem.ParseErrorProblem
import jetbrains.youtrack.workflow.checker.problem.ValidationProblem
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.persistence.projects
import jetbrains.youtrack.workflow.persistent.WorkflowRuleMethods
import jetbrains.youtrack.workflow.persistent.loadedRulesLocal
import jetbrains.youtrack.workflow.wrappers.valueResolveUtil

import kotlinx.dnq.query.asIterable

fun XdProject.getWorkflowRulesWithProblemsIgnoreCache(): Iterable<XdScript> {
    // Re-runs the full rule check for every script attached to this project.
    return XdScript.all().asIterable().filter { it.projects.contains(this) && !WorkflowRuleMethods.getRule(it.entity).isValid(this) }
}

fun XdProject.getWorkflowRulesWithProblems(): Iterable<XdScript> = XdScript.all().asIterable().filter { it.projects.contains(this) && !WorkflowRuleMethods.isApplicable(it.entity, this.entity) }

fun XdScriptPackage.hasBrokenRules(project: XdProject): Boolean {
    val scripts = rules.asIterable().filter { it.projects.contains(project) }
    return scripts.any { !WorkflowRuleMethods.isApplicable(it.entity, project.entity) }
}

/**
 * Inside a new transient transaction, collects the rules already broken, applies change, re-checks
 * and subtracts the earlier set, then calls revert. For example, if rule A is broken before and A
 * and B after, only B is returned.
 */
fun Iterable<XdProject>.getBrokenRulesForChange(change: () -> Unit): Iterable<XdScript> {
    return DnqUtils.getTransientStore().transactional(isNew = true) {
        val existingProblems = flatMap { it.getWorkflowRulesWithProblems() }.distinct()
        change()
        val brokenRules = flatMap { it.getWorkflowRulesWithProblemsIgnoreCache() }.distinct().minus(existingProblems)
        revert()
        return@transactional brokenRules
    }
}

fun XdScript.checkRule(project: XdProject): Iterable<ValidationProblem> {
    // A rule that fails to load yields a single ParseErrorProblem instead of the exception
    // propagating.
    val rule = try {
        loadedRulesLocal.getRule(this.entity)
    } catch (e: Exception) {
        return listOf(ParseErrorProblem(e))
    }
    // A null rule yields no problems.
    return rule?.checkRule(project) ?: emptyList()
}

fun Rule.checkRule(project: XdProject): Iterable<ValidationProblem> = WorkflowChecker(this, project, valueResolveUtil).check()

/**
 * A null rule counts as valid.
 */
fun Rule?.isValid(project: XdProject): Boolean = this?.checkRule(project)?.isEmpty() ?: true
