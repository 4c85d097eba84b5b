// Stand-in for the host's REST resources of an issue's field values, per kind of value; the values
// are read and written through XdCustomFieldPrototype; see README, "Stand-ins".
package jetbrains.charisma.customfields.common

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import kotlin.reflect.KClass

/** A field whose value is one entity (a bundle value or a user), or none. */
open class DatabaseSingleValueIssueCustomField<T : DatabaseEntity>(
    issue: Issue? = null,
    projectCustomField: ProjectCustomField? = null,
    private val valueType: KClass<T>? = null
) : IssueCustomField(issue, projectCustomField) {

    /** Whether a state machine drives the field (see the post-processors). */
    open val hasStateMachine: Boolean get() = false

    @Suppress("UNCHECKED_CAST")
    open var value: T?
        get() {
            incoming?.let { return it["value"] as T? }
            val entity = prototype?.let { p -> xdIssue?.entity?.getLink(p.id) } ?: return null
            return XodusDatabase.wrap(valueClass.java, entity)
        }
        set(value) {
            val issue = xdIssue ?: return
            prototype?.setValue(issue, (value as XdDatabaseEntity?)?.find()?.entity)
        }

    @get:JsonIgnore
    open val valueClass: KClass<T> get() = valueType ?: throw IllegalStateException("No value class of $name")

    @Suppress("UNCHECKED_CAST")
    override fun updateFrom(that: Entity) {
        if (that.provides(DatabaseSingleValueIssueCustomField<*>::value)) {
            value = (that as DatabaseSingleValueIssueCustomField<T>).value
        }
    }
}

/** A field whose value is a set of entities. */
open class DatabaseMultiValueIssueCustomField<T : DatabaseEntity>(
    issue: Issue? = null,
    projectCustomField: ProjectCustomField? = null,
    private val valueType: KClass<T>? = null
) : IssueCustomField(issue, projectCustomField) {

    @Suppress("UNCHECKED_CAST")
    open var value: List<T>
        get() {
            incoming?.let { return (it["value"] as List<T>?).orEmpty() }
            val p = prototype ?: return emptyList()
            val type = valueType ?: return emptyList()
            return xdIssue?.entity?.getLinks(p.id)?.map { XodusDatabase.wrap(type.java, it) }.orEmpty()
        }
        set(values) {
            val issue = xdIssue ?: return
            prototype?.setValue(issue, values.map { (it as XdDatabaseEntity).find().entity })
        }

    @Suppress("UNCHECKED_CAST")
    override fun updateFrom(that: Entity) {
        if (that.provides(DatabaseMultiValueIssueCustomField<*>::value)) {
            value = (that as DatabaseMultiValueIssueCustomField<T>).value
        }
    }
}

/** A field of a simple type: a String, number, date (Long millis) or period (ISO String). */
open class SimpleIssueCustomField(
    issue: Issue? = null,
    projectCustomField: ProjectCustomField? = null
) : IssueCustomField(issue, projectCustomField) {

    open var value: Any?
        get() {
            incoming?.let { return it["value"] }
            val issue = xdIssue ?: return null
            return prototype?.getValue(issue)
        }
        set(value) {
            val issue = xdIssue ?: return
            prototype?.setValue(issue, value)
        }

    override fun updateFrom(that: Entity) {
        if (that.provides(SimpleIssueCustomField::value)) {
            value = (that as SimpleIssueCustomField).value
        }
    }
}
