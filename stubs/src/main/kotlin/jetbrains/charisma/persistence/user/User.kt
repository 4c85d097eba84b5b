// Stand-in for the host's REST resource of users (a database resource entity over "User"); see
// README, "Stand-ins".
package jetbrains.charisma.persistence.user

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

open class User : XdDatabaseEntity() {
    companion object {
        init {
            XodusDatabase.register(User::class.java, XdUser.entityType)
        }
    }

    @get:JsonIgnore
    override val xdEntity: XdUser get() = entity.toXd()

    open var login: String? by string()
    open var fullName: String? by string()
    open var email: String? by string()
    open var banned: Boolean by boolean()

    /** A user may change itself; others take UPDATE_USER. */
    override fun canUpdate(): Boolean {
        val me = loggedInUserOrNull ?: return false
        return me == entity || me.toXd<XdUser>().hasPermission(Permission.UPDATE_USER)
    }
}
