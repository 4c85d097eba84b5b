/*
 * A Spring service that plugs issues into the generic missing-entity check and turns each
 * unresolved value into a problem about that issue ID.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.workflow.checker.NoSuchEntityProblemProvider
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.requirement.TypeRequirement
import org.springframework.stereotype.Service

@Service
class NoSuchIssueProblemProvider : NoSuchEntityProblemProvider(XdIssue) {
    override fun createProblem(rule: Rule,
                               project: XdProject,
                               requirement: TypeRequirement,
                               typeResolver: EntityValueResolver,
                               value: String): NoSuchIssueProblem {
        // Only the unresolved value is kept; the rule, project, requirement and resolver go
        // unused.
        return NoSuchIssueProblem(value)
    }
}
