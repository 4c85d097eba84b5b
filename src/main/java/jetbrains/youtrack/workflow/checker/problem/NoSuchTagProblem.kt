/*
 * Reports an issue tag that cannot be found and offers to create it; message and quick fixes are
 * replaced, while equality and hashing come from NoSuchValueProblem.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.workflow.requirement.TypeRequirement

class NoSuchTagProblem(
    project: XdProject,
    typeRequirement: TypeRequirement,
    entityValueResolver: EntityValueResolver,
    expectedValue: String
) : NoSuchValueProblem(project, typeRequirement, entityValueResolver, expectedValue) {

    override val message: String
        get() = localizer.localizedMsg("NoSuchTagProblem.No_tag_found_with_name{0}", expectedValue)

    /**
     * Always one fix, which creates a tag named expectedValue for this problem's project entity
     * and replaces the base class's custom field fix.
     */
    override val quickFixes: List<CreateTagQuickFix>
        get() = listOf(CreateTagQuickFix(project.entity, expectedValue))

}
