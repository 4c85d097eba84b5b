// Stand-in for the host's access checks of REST resources; see README, "Stand-ins".
package jetbrains.charisma.persistent.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdUser
import javax.ws.rs.ForbiddenException

/** Throws 403 when not allowed. */
fun assertAccess(allowed: Boolean) {
    if (!allowed) throw ForbiddenException("Access denied")
}

/** Whether the user has the permission (in some project, for a project permission). */
@JvmName("userHasPermission")
fun hasPermission(user: Entity?, permission: Permission): Boolean = user != null && XdUser(user).hasPermission(permission)

fun Entity.hasPermission(permission: Permission): Boolean = XdUser(this).hasPermission(permission)
