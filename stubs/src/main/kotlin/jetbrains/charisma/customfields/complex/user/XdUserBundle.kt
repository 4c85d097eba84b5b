// Stand-in for the host's users bundle: the users a user field may take, given one by one
// (individuals) or by group; see README, "Stand-ins".
package jetbrains.charisma.customfields.complex.user

import jetbrains.charisma.customfields.complex.common.XdBundle
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.registerLink
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink0_N

class XdUserBundle(entity: Entity) : XdBundle(entity) {
    companion object : XdNaturalEntityType<XdUserBundle>("UsersBundle") {
        init {
            registerLink("UsersBundle", "individuals", "User", true)
            registerLink("UsersBundle", "groups", "UserGroup", true)
        }
    }

    val individuals by xdLink0_N(XdUser)
    val groups by xdLink0_N(XdUserGroup)

    /** The individuals and the members of the groups. */
    val users: List<XdUser>
        get() = (individuals.toList() + groups.toList().flatMap { it.users }).distinct()

    fun findUser(login: String): XdUser? = users.firstOrNull { it.login.equals(login, ignoreCase = true) }
}
