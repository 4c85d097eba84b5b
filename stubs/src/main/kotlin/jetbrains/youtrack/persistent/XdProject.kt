// Stand-in for the host's projects: name, short name (the prefix of issue ids), leader, archived
// flag, issues and access rules; the project's custom fields are under the link "fields" (see
// jetbrains.charisma.customfields.persistence); see README, "Stand-ins".
package jetbrains.youtrack.persistent

import jetbrains.exodus.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

open class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProject>() {
        init {
            registerProperties("Project", "name" to "String", "shortName" to "String", "description" to "String",
                "archived" to "Boolean")
            registerLink("Project", "leader", "User", false)
        }

        fun findByShortName(shortName: String): XdProject? =
            all().asSequence().firstOrNull { it.shortName.equals(shortName, ignoreCase = true) }

        fun findByShortNameOrId(shortNameOrId: String): XdProject? = findByShortName(shortNameOrId)
            ?: TransientEntityStoreImpl.instance.persistentStore.getEntity(shortNameOrId)
                ?.takeIf { it.type == entityType }?.let { XdProject(it) }
    }

    var name by xdRequiredStringProp()
    var shortName by xdRequiredStringProp()
    var description by xdStringProp()
    var archived by xdBooleanProp()
    var leader by xdLink0_1(XdUser)

    /** The last number given to an issue of this project. */
    var lastIssueNumber by xdLongProp()

    /** The issues of this project, drafts and deleted ones included. */
    val issues: XdQuery<XdIssue>
        get() = XdQuery(XdIssue) { XdIssue.all().entities().filter { it.getLink("project") == entity } }

    /** The next number for an issue of this project. */
    fun nextIssueNumber(): Long = (lastIssueNumber + 1).also { lastIssueNumber = it }

    fun isAccessible(operation: Operation, user: XdUser): Boolean = when (operation) {
        Operation.READ -> user.hasPermission(Permission.READ_PROJECT, this) || user.hasPermission(Permission.READ_ISSUE, this) ||
            user.hasPermission(Permission.UPDATE_PROJECT, this)
        Operation.CREATE -> user.hasPermission(Permission.CREATE_PROJECT)
        Operation.UPDATE -> user.hasPermission(Permission.UPDATE_PROJECT, this)
        Operation.DELETE -> user.hasPermission(Permission.DELETE_PROJECT, this)
    }
}
