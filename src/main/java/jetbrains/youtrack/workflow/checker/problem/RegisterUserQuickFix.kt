/*
 * Quick fix that creates a user account for a missing login; only users holding the CREATE_USER
 * permission see it.
 */
package jetbrains.youtrack.workflow.checker.problem

import java.util.UUID
import jetbrains.charisma.persistence.user.UserUtil
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.workflow.checker.QuickFix
import kotlinx.dnq.toXd
import webr.framework.function.HtmlStringUtil

class RegisterUserQuickFix(private val login: String) : QuickFix() {
    override val description: String get() {
        // The login is HTML-escaped before being wrapped in a bold span, because the description
        // carries markup.
        return localizer.localizedMsg(
            "RegisterUserQuickFix.Create_User_with_Login_{0}",
            "<span class=\"bold\">" + HtmlStringUtil.html(login) + "</span>"
        )
    }

    override fun apply() {
        // The login goes in the first and fourth positions, with a freshly generated random UUID
        // string in the third.
        UserUtil.findOrCreateAndImport(
            login, "", UUID.randomUUID().toString(), login, null
        )
    }

    override fun isAccessible(user: Entity): Boolean {
        return user.toXd<XdUser>().hasPermission(Permission.CREATE_USER)
    }
}
