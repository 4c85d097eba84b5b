/*
 * Offers a quick fix that creates the tag a rule needs and shares it with the all-users group.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.xdAllUsersGroup
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.workflow.checker.QuickFix
import kotlinx.dnq.toXd

class CreateTagQuickFix(project: Entity, private val tagName: String) : QuickFix(project) {
    override val description: String
        get() = localizer.localizedMsg("CreateTagQuickFix.Create_tag_with_name_{0}_visible_to", tagName)

    override fun apply() {
        // The tag belongs to the logged-in user, not to the user checked in isAccessible; if
        // findOrCreate returns null, sharing is skipped.
        val tag = XdIssueTag.findOrCreate(loggedInUser.toXd(), tagName)
        tag?.shareWith(xdAllUsersGroup)
    }

    override fun isAccessible(user: Entity): Boolean {
        val xdUser = user.toXd<XdUser>()
        // Both permissions must be held, matching the two steps apply performs: creating the tag
        // and sharing it.
        return xdUser.hasPermission(Permission.CREATE_WATCH_FOLDER) && xdUser.hasPermission(Permission.SHARE_WATCH_FOLDER)
    }
}
