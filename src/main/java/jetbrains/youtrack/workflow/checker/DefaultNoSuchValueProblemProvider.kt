/*
 * Supplies no-such-value problems under the entity type key "default", building each one directly
 * from the given project, requirement, resolver and value.
 */
package jetbrains.youtrack.workflow.checker

import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.workflow.checker.problem.NoSuchValueProblem
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.requirement.TypeRequirement

/**
 * Creates a problem for a value from a resolver.
 */
class DefaultNoSuchValueProblemProvider : NoSuchValueProblemProvider {
    override val entityType: String
        get() = "default"

    override fun createProblem(rule: Rule, project: XdProject, requirement: TypeRequirement, typeResolver: EntityValueResolver, value: String): NoSuchValueProblem {
        return NoSuchValueProblem(project, requirement, typeResolver, value)
    }
}
