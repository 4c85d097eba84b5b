// Stand-in for the host's issues: id like DEMO-1 (project short name and number in project),
// summary, description, reporter, times, drafts, deletion, comments, attachments, tags, links to
// other issues and custom field values (see XdCustomFieldPrototype for how values are stored);
// see README, "Stand-ins".
package jetbrains.youtrack.persistent

import jetbrains.charisma.customfields.complex.common.XdBundle
import jetbrains.charisma.customfields.complex.common.XdFieldBundle
import jetbrains.charisma.customfields.complex.user.XdUserBundle
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.getFields
import jetbrains.charisma.persistent.getLoggedInUserOrNull
import jetbrains.exodus.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdStringProp

open class XdIssue(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssue>() {
        init {
            registerProperties("Issue", "summary" to "String", "description" to "String", "numberInProject" to "Long",
                "created" to "Long", "updated" to "Long", "resolved" to "Long", "deleted" to "Boolean", "usesMarkdown" to "Boolean")
            registerLink("Issue", "project", "Project", false)
            registerLink("Issue", "reporter", "User", false)
            registerLink("Issue", "updatedBy", "User", false)
            registerLink("Issue", "draftOwner", "User", false)
            registerLink("Issue", "comments", "IssueComment", true)
            registerLink("Issue", "attachments", "IssueAttachment", true)
            registerLink("Issue", "tags", "IssueTag", true)
        }

        /** Makes an issue of the project with the next number of the project. */
        fun create(project: XdProject, summary: String?, reporter: XdUser?): XdIssue = new {
            this.project = project
            this.summary = summary
            this.reporter = reporter
            numberInProject = project.nextIssueNumber()
            created = System.currentTimeMillis()
            updated = created
        }

        /** The issue with this readable id (e.g. DEMO-1) or entity id, or null. */
        fun findById(id: String): XdIssue? {
            val dash = id.lastIndexOf('-')
            if (dash > 0) {
                val number = id.substring(dash + 1).toLongOrNull()
                val project = XdProject.findByShortName(id.substring(0, dash))
                if (number != null && project != null) {
                    return project.issues.asSequence().firstOrNull { it.numberInProject == number && !it.isDraft }
                }
            }
            return TransientEntityStoreImpl.instance.persistentStore.getEntity(id)?.takeIf { it.type == entityType }?.toXd()
        }
    }

    var summary by xdStringProp()
    var description by xdStringProp()
    var numberInProject by xdLongProp()
    var project: XdProject
        get() = entity.getLink("project")?.toXd() ?: throw IllegalStateException("Issue ${entity.id} has no project")
        set(value) {
            entity.setLink("project", value.entity)
        }
    var reporter by xdLink0_1(XdUser)
    var updatedBy by xdLink0_1(XdUser)
    var draftOwner by xdLink0_1(XdUser)
    var created by xdLongProp()
    var updated by xdLongProp()
    var resolved by xdNullableLongProp()
    var deleted by xdBooleanProp()
    var usesMarkdown by xdBooleanProp()
    val comments by xdChildren0_N(XdIssueComment::issue)
    val attachments by xdChildren0_N(XdIssueAttachment::issue)
    val tags by xdLink0_N(XdIssueTag)

    val isDraft: Boolean get() = draftOwner != null

    /** The readable id, e.g. DEMO-1. */
    val idReadable: String get() = "${project.shortName}-$numberInProject"

    /**
     * Whether the user may do the operation on the issue: READ_ISSUE, UPDATE_ISSUE or DELETE_ISSUE
     * in its project; a draft only for its owner.
     */
    fun isAccessible(operation: Operation, user: XdUser? = getLoggedInUserOrNull()?.toXd()): Boolean {
        if (user == null) return false
        if (isDraft && draftOwner != user) return false
        val permission = when (operation) {
            Operation.READ -> Permission.READ_ISSUE
            Operation.CREATE -> Permission.CREATE_ISSUE
            Operation.UPDATE -> Permission.UPDATE_ISSUE
            Operation.DELETE -> Permission.DELETE_ISSUE
        }
        return user.hasPermission(permission, project)
    }

    /**
     * After the issue moved to another project: a new number in that project (unless it is a draft),
     * and the values of fields the project doesn't have, or of values its bundles don't hold, dropped.
     */
    fun resetProjectData(isDraft: Boolean, isNew: Boolean, clearMissingValues: Boolean) {
        if (!isDraft) numberInProject = project.nextIssueNumber()
        if (isNew || !clearMissingValues) return
        for (prototype in XdCustomFieldPrototype.all().toList()) {
            val field = prototype.getProjectCustomField(project)
            if (field == null) {
                if (getFieldValue(prototype) != null) prototype.setValue(this, null)
            } else if (!prototype.isSimple) {
                val allowed = field.bundle?.let { bundle -> allowedValues(bundle) } ?: continue
                prototype.getValues(this).filter { it.entity !in allowed }.forEach { prototype.removeValue(this, it) }
            }
        }
    }

    private fun allowedValues(bundle: XdBundle): Set<Entity> = when (bundle) {
        is XdFieldBundle -> bundle.values.map { it.entity }.toSet()
        is XdUserBundle -> bundle.users.map { it.entity }.toSet()
        else -> emptySet()
    }

    /** The value of the field (see XdCustomFieldPrototype.getValue). */
    fun getFieldValue(prototype: XdCustomFieldPrototype): Any? = prototype.getValue(this)

    fun setFieldValue(prototype: XdCustomFieldPrototype, value: Any?) = prototype.setValue(this, value)

    /** The prototypes of the fields of the issue's project. */
    val fieldPrototypes: List<XdCustomFieldPrototype> get() = project.getFields().asSequence().map { it.prototype }.toList()

    /** The issues linked to this one by the link type, outward (source to target) or inward. */
    fun getLinkedIssues(prototype: XdIssueLinkPrototype, outward: Boolean): List<XdIssue> =
        entity.getLinks(prototype.linkName(outward)).map { it.toXd<XdIssue>() }

    /** Links the target to this issue, outward (this is the source) or inward; both ends are kept. */
    fun addLink(prototype: XdIssueLinkPrototype, outward: Boolean, target: XdIssue) {
        entity.addLink(prototype.linkName(outward), target.entity)
        target.entity.addLink(prototype.linkName(!outward), entity)
    }

    fun removeLink(prototype: XdIssueLinkPrototype, outward: Boolean, target: XdIssue) {
        entity.deleteLink(prototype.linkName(outward), target.entity)
        target.entity.deleteLink(prototype.linkName(!outward), entity)
    }
}

/** Every issue linked to this one, by any link type and direction. */
fun getAllLinkedIssues(issue: XdIssue): List<XdIssue> = XdIssueLinkPrototype.all().toList()
    .flatMap { p -> issue.getLinkedIssues(p, true) + issue.getLinkedIssues(p, false) }
    .distinct()

class XdIssueComment(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueComment>() {
        init {
            registerProperties("IssueComment", "text" to "String", "created" to "Long", "updated" to "Long",
                "deleted" to "Boolean", "usesMarkdown" to "Boolean")
            registerLink("IssueComment", "issue", "Issue", false)
            registerLink("IssueComment", "author", "User", false)
            registerLink("IssueComment", "project", "Project", false)
        }
    }

    val issue: XdIssue? get() = entity.getLink("issue")?.toXd()
    var project by xdLink0_1(XdProject)
    var text by xdStringProp()
    var author by xdLink0_1(XdUser)
    var created by xdLongProp()
    var updated by xdLongProp()
    var deleted by xdBooleanProp()
    var usesMarkdown by xdBooleanProp()

    /** Reading takes a readable issue and a comment not deleted; changing it takes UPDATE_ISSUE, or being its author. */
    fun isAccessible(operation: Operation, user: XdUser? = getLoggedInUserOrNull()?.toXd()): Boolean {
        val issue = issue ?: return false
        if (user == null) return false
        return when (operation) {
            Operation.READ -> !deleted && issue.isAccessible(Operation.READ, user)
            else -> issue.isAccessible(Operation.UPDATE, user) || (author == user && issue.isAccessible(Operation.READ, user))
        }
    }
}

class XdIssueAttachment(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueAttachment>() {
        init {
            registerProperties("IssueAttachment", "name" to "String", "created" to "Long", "charset" to "String",
                "mimeType" to "String", "size" to "Long", "metaData" to "String")
            registerLink("IssueAttachment", "issue", "Issue", false)
            registerLink("IssueAttachment", "author", "User", false)
        }
    }

    val issue: XdIssue? get() = entity.getLink("issue")?.toXd()
    var project by xdLink0_1(XdProject)
    var name by xdStringProp()
    var author by xdLink0_1(XdUser)
    var created by xdLongProp()
    var charset by xdStringProp()
    var mimeType by xdStringProp()
    var size by xdLongProp()

    /** Derived data about the content (e.g. image sizes); changing it is not a change of the attachment. */
    var metaData by xdStringProp()

    /** Reading takes a readable issue; changing it takes UPDATE_ISSUE, or being its author. */
    fun isAccessible(operation: Operation, user: XdUser? = getLoggedInUserOrNull()?.toXd()): Boolean {
        val issue = issue ?: return false
        if (user == null) return false
        return when (operation) {
            Operation.READ -> issue.isAccessible(Operation.READ, user)
            else -> issue.isAccessible(Operation.UPDATE, user) || (author == user && issue.isAccessible(Operation.READ, user))
        }
    }
}
