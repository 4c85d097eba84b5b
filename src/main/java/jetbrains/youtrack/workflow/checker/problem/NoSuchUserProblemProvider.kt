/*
 * Spring service that registers XdUser with NoSuchEntityProblemProvider; unlike the other
 * providers here, it builds the problem from the login alone and does not pass on the project,
 * requirement or resolver.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.workflow.checker.NoSuchEntityProblemProvider
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.requirement.TypeRequirement
import org.springframework.stereotype.Service

@Service
class NoSuchUserProblemProvider : NoSuchEntityProblemProvider(XdUser) {
    override fun createProblem(rule: Rule, project: XdProject, requirement: TypeRequirement, typeResolver: EntityValueResolver, value: String): NoSuchUserProblem {
        // As a result, the same missing login yields equal problems in every project and rule.
        return NoSuchUserProblem(value)
    }
}
