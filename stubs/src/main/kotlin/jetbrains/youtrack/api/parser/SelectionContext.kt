// Stand-in for the host's command parser: a context over given issues and projects; see README, "Stand-ins".
package jetbrains.youtrack.api.parser

import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd

/**
 * The selected issues, and the selected projects: the given ones, or else the projects of the
 * selected issues. Access is asked of each issue for the current user.
 */
class SelectionContext(issues: Iterable<Entity>?, projects: Iterable<Entity>?) : IContext {
    private val issues: List<Entity> = issues?.toList() ?: emptyList()
    private val projects: List<Entity> = projects?.distinct() ?: this.issues.mapNotNull { it.getLink("project") }.distinct()

    override fun getSelectedIssues(): Iterable<Entity> = issues

    override fun getSelectedProjects(): Iterable<Entity> = projects

    override fun allSelectedProjects(condition: _FunctionTypes._return_P1_E0<Boolean, Entity>): Boolean =
            projects.all { condition.invoke(it) == true }

    override fun allSelectedIssues(condition: _FunctionTypes._return_P1_E0<Boolean, Entity>): Boolean =
            issues.all { condition.invoke(it) == true }

    override fun isSelectedIssuesAccessible(operation: Operation): Boolean =
            issues.all { it.toXd<XdIssue>().isAccessible(operation) }
}
