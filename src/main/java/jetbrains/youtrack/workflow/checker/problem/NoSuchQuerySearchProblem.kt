/*
 * Reports a workflow reference to a saved search that cannot be found; equality, hashing and quick
 * fixes come from NoSuchValueProblem, and only the message changes.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.workflow.requirement.TypeRequirement

class NoSuchQuerySearchProblem(
    project: XdProject,
    typeRequirement: TypeRequirement?,
    entityValueResolver: EntityValueResolver?,
    expectedValue: String
) : NoSuchValueProblem(project, typeRequirement, entityValueResolver, expectedValue) {
    /**
     * Only expectedValue fills the message; the resolver's type name and the project name are left
     * out.
     */
    override val message: String
        get() = localizer.localizedMsg("NoSuchSavedSearchProblem.No_Saved_Search_found_with_name_{0}", expectedValue)
}
