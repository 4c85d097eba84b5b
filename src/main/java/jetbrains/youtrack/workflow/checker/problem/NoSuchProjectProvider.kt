/*
 * A Spring service that plugs projects into the generic missing-entity check and turns each
 * unresolved value into a problem naming that project.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.workflow.checker.NoSuchEntityProblemProvider
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.requirement.TypeRequirement
import org.springframework.stereotype.Service

@Service
class NoSuchProjectProvider : NoSuchEntityProblemProvider(XdProject) {
    override fun createProblem(rule: Rule,
                               project: XdProject,
                               requirement: TypeRequirement,
                               typeResolver: EntityValueResolver,
                               value: String): NoSuchProjectProblem {
        // Only the unresolved value is kept; the other arguments go unused.
        return NoSuchProjectProblem(value)
    }
}
