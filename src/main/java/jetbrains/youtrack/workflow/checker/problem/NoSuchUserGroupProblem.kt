/*
 * Reports a user group that cannot be found and proposes creating it; equality and hashing come
 * from NoSuchValueProblem, with groupName passed as the expected value.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.workflow.checker.QuickFix
import jetbrains.youtrack.workflow.requirement.TypeRequirement

class NoSuchUserGroupProblem(project: XdProject,
                             typeRequirement: TypeRequirement?,
                             entityValueResolver: EntityValueResolver?,
                             val groupName: String
) : NoSuchValueProblem(project, typeRequirement, entityValueResolver, groupName) {

    /**
     * Only the group name fills the message; unlike the base message, no field type or project
     * name appears.
     */
    override val message: String
        get() = localizer.localizedMsg("NoSuchUserGroupProblem.Create_new_UserGroup_with_name_{0}", groupName)

    /**
     * One fix whatever the resolver is; unlike the tag fix, it is given only the group name and
     * not the project.
     */
    override val quickFixes: Iterable<QuickFix>
        get() = listOf(CreateUserGroupQuickFix(groupName))
}
