// Stand-in for the host's users, groups and roles: a user holds permissions when it is an admin
// (all permissions everywhere) or through roles granted to it or to its groups, globally or in one
// project; see README, "Stand-ins".
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

open class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUser>() {
        init {
            registerProperties("User", "login" to "String", "fullName" to "String", "email" to "String",
                "banned" to "Boolean", "admin" to "Boolean")
            registerLink("User", "groups", "UserGroup", true)
        }

        /** The user with this login (ignoring case), or null. */
        fun findUser(login: String): XdUser? = all().asSequence().firstOrNull { it.login.equals(login, ignoreCase = true) }
    }

    var login by xdRequiredStringProp()
    var fullName by xdStringProp()
    var email by xdStringProp()
    var banned by xdBooleanProp()
    var admin by xdBooleanProp()
    val groups by xdLink0_N(XdUserGroup)

    /** The full name, or the login when there is none. */
    val visibleName: String get() = fullName?.takeIf { it.isNotBlank() } ?: login

    fun isInGroup(group: XdUserGroup): Boolean = group.allUsersGroup || group in groups

    /** The role grants that reach this user, directly or through its groups. */
    val roleAssignments: List<XdRoleAssignment>
        get() = XdRoleAssignment.all().asSequence().filter { a ->
            a.user == this || a.group?.let { isInGroup(it) } == true
        }.toList()

    /**
     * Whether the user has the permission in the project; with no project, in some project. A global
     * permission counts only from roles granted globally. Banned users have no permissions.
     */
    open fun hasPermission(permission: Permission, project: XdProject? = null): Boolean {
        if (banned) return false
        if (admin) return true
        return roleAssignments.any { a ->
            permission in a.role.permissions && when {
                permission.isGlobal -> a.project == null
                project == null -> true
                else -> a.project == null || a.project == project
            }
        }
    }

    /** Whether the user holds the role globally or in the project (in some project when it is null). */
    fun hasRole(roleName: String, project: XdProject? = null): Boolean = roleAssignments.any { a ->
        a.role.name == roleName && (project == null || a.project == null || a.project == project)
    }

    /** Grants the role to this user, in the project or globally. */
    fun grant(role: XdRole, project: XdProject? = null): XdRoleAssignment = XdRoleAssignment.new {
        this.role = role
        this.project = project
        this.user = this@XdUser
    }
}

/** A user that the system itself acts as. */
open class XdSuperUser(entity: Entity) : XdUser(entity) {
    companion object : XdNaturalEntityType<XdSuperUser>()

    /** The system may do anything, unless the user is banned. */
    override fun hasPermission(permission: Permission, project: XdProject?): Boolean = !banned
}

open class XdUserGroup(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserGroup>() {
        init {
            registerProperties("UserGroup", "name" to "String", "description" to "String", "allUsersGroup" to "Boolean")
        }

        fun findByName(name: String): XdUserGroup? = all().asSequence().firstOrNull { it.name.equals(name, ignoreCase = true) }

        /** The group every user is in; made when there is none. */
        fun allUsersGroup(): XdUserGroup = all().asSequence().firstOrNull { it.allUsersGroup }
            ?: new { name = "All Users"; allUsersGroup = true }
    }

    var name by xdRequiredStringProp()
    var description by xdStringProp()
    var allUsersGroup by xdBooleanProp()

    val users: List<XdUser> get() = XdUser.all().asSequence().filter { it.isInGroup(this) }.toList()

    /** Grants the role to the members of this group, in the project or globally. */
    fun grant(role: XdRole, project: XdProject? = null): XdRoleAssignment = XdRoleAssignment.new {
        this.role = role
        this.project = project
        this.group = this@XdUserGroup
    }
}

/** A named set of permissions. */
class XdRole(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdRole>() {
        fun findByName(name: String): XdRole? = all().asSequence().firstOrNull { it.name == name }

        fun findOrCreate(name: String, permissions: Iterable<Permission>): XdRole =
            findByName(name) ?: new { this.name = name; this.permissions = permissions.toSet() }
    }

    var name by xdRequiredStringProp()
    private var permissionNames by xdStringProp()

    var permissions: Set<Permission>
        get() = permissionNames.orEmpty().split(',').filter { it.isNotBlank() }.map { Permission.valueOf(it.trim()) }.toSet()
        set(value) {
            permissionNames = value.joinToString(",") { it.name }
        }
}

/** A role granted to a user or to a group, in one project or (with no project) everywhere. */
class XdRoleAssignment(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdRoleAssignment>()

    var role by xdLink1(XdRole)
    var project by xdLink0_1(XdProject)
    var user by xdLink0_1(XdUser)
    var group by xdLink0_1(XdUserGroup)
}

