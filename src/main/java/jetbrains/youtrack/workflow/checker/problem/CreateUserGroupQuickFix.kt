/*
 * Offers a quick fix that creates a user group with the given name, shown only to users holding
 * the create-user-group permission.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.charisma.persistence.security.UserGroupImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.workflow.checker.QuickFix
import kotlinx.dnq.toXd

class CreateUserGroupQuickFix(private val groupName: String) : QuickFix() {

    override val description: String
        get() = localizer.localizedMsg("CreateUserGroupQuickFix.Create_new_UserGroup_{0}", groupName)

    override fun apply() {
        // The constructor's result is not kept; apply only creates the group.
        UserGroupImpl.constructor(groupName)
    }

    override fun isAccessible(user: Entity): Boolean {
        return user.toXd<XdUser>().hasPermission(Permission.CREATE_USERGROUP)
    }
}
