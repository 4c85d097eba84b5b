/*
 * Spring service that registers XdIssueTag with NoSuchEntityProblemProvider and turns each tag
 * name it reports as missing into a NoSuchTagProblem.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.workflow.checker.NoSuchEntityProblemProvider
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.requirement.TypeRequirement
import org.springframework.stereotype.Service

@Service
class NoSuchTagProblemProvider : NoSuchEntityProblemProvider(XdIssueTag) {

    override fun createProblem(
        rule: Rule,
        project: XdProject,
        requirement: TypeRequirement,
        typeResolver: EntityValueResolver,
        value: String
    ): NoSuchTagProblem {
        // The requirement and resolver passed on here are non-null, so NoSuchTagProblem's
        // inherited equality can compare the resolver's type name.
        return NoSuchTagProblem(project, requirement, typeResolver, value)
    }
}
