// Stand-in for the host's REST resources of projects and issues (database resource entities over
// the store's "Project" and "Issue" entities), with the current user's access rights; see README,
// "Stand-ins".
package jetbrains.charisma.persistent

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistence.user.User
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import kotlinx.dnq.toXd
import javax.ws.rs.ForbiddenException

open class Project : XdDatabaseEntity() {
    companion object {
        init {
            XodusDatabase.register(Project::class.java, XdProject.entityType)
        }
    }

    @get:JsonIgnore
    override val xdEntity: XdProject get() = entity.toXd()

    open var name: String? by string()
    open var shortName: String? by string()
    open var description: String? by string()
    open var archived: Boolean by boolean()
    open val leader: User? by directed(User::class)

    private fun can(operation: Operation): Boolean =
        loggedInUserOrNull?.let { xdEntity.isAccessible(operation, it.toXd<XdUser>()) } ?: false

    override fun canAccess(): Boolean = can(Operation.READ)
    override fun canUpdate(): Boolean = can(Operation.UPDATE)
    override fun canDelete(): Boolean = can(Operation.DELETE)

    /** Throws 403 unless the current user may change the project. */
    fun assertUpdateAccess() {
        if (!canUpdate()) throw ForbiddenException("Access denied")
    }
}

open class Issue : XdDatabaseEntity() {
    companion object {
        init {
            XodusDatabase.register(Issue::class.java, XdIssue.entityType)
        }
    }

    @get:JsonIgnore
    override val xdEntity: XdIssue get() = entity.toXd()

    override val id: String get() = if (isAttached) xdEntity.idReadable else super.id

    open var summary: String? by string()
    open var description: String? by string()
    open val project: Project? by directed(Project::class)
    open val reporter: User? by directed(User::class)

    private fun can(operation: Operation): Boolean = xdEntity.isAccessible(operation)

    override fun canAccess(): Boolean = can(Operation.READ)
    override fun canUpdate(): Boolean = can(Operation.UPDATE)
    override fun canDelete(): Boolean = can(Operation.DELETE)
}
