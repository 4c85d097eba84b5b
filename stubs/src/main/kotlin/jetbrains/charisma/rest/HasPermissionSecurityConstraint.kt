// Stand-in for the host's REST security: refuses a request whose user lacks a permission; see README, "Stand-ins".
package jetbrains.charisma.rest

import jetbrains.charisma.persistent.getLoggedInUserOrNull
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import javax.ws.rs.ForbiddenException

class HasPermissionSecurityConstraint {
    companion object {
        /**
         * Throws ForbiddenException (403) unless the current user has the permission in the project;
         * with a null project, in some project (a global permission: globally).
         */
        @JvmStatic
        fun check(permission: Permission, project: Entity?) {
            val user = getLoggedInUserOrNull()?.toXd<XdUser>()
            if (user == null || !user.hasPermission(permission, project?.toXd<XdProject>())) {
                throw ForbiddenException("The user lacks the permission $permission")
            }
        }
    }
}
