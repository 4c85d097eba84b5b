package jetbrains.youtrack.workflow.checker

import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.workflow.checker.problem.ValidationProblem
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.requirement.TypeRequirement

/**
 * A provider of a validation problem for an entity variable.
 */
interface NoSuchValueProblemProvider {
    /**
     * Returns type entity name to apply problem provider to when checking expression.
     */
    val entityType: String

    /**
     * Returns problem for type requirement.
     * @param rule a workflow rule
     * @param project the project to check in
     * @param requirement a script requirement
     * @param typeResolver a value resolver,
     * @param value value of a current requirement which is being checked.
     * @return the problem for the value
     */
    fun createProblem(rule: Rule, project: XdProject, requirement: TypeRequirement, typeResolver: EntityValueResolver, value: String): ValidationProblem
}
