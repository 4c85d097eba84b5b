// Stand-in for the host's custom fields: a field prototype (name, type) is attached to projects as
// project fields. An issue's value of the field is stored on the issue under the prototype's id
// string: simple values as a property, entity values as links (several for a multi-value field);
// see README, "Stand-ins".
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.complex.common.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdStateField
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.charisma.persistence.customfields.CustomFieldKind
import jetbrains.charisma.persistence.customfields.customFieldTypesManager
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.registerLink
import jetbrains.youtrack.persistent.registerProperties
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import org.joda.time.DateTime
import org.joda.time.ReadablePeriod

open class XdCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdCustomFieldPrototype>() {
        init {
            registerProperties("CustomFieldPrototype", "name" to "String", "localizedName" to "String",
                "typeName" to "String", "writePermissionName" to "String")
        }

        /** The prototype with this name (ignoring case), or null. */
        fun findPrototype(name: String): XdCustomFieldPrototype? =
            all().asSequence().firstOrNull { it.name.equals(name, ignoreCase = true) }

        fun findPrototypeById(id: String): XdCustomFieldPrototype? =
            TransientEntityStoreImpl.instance.persistentStore.getEntity(id)?.takeIf { it.type == entityType }?.toXd()

        fun findByNameOrLocalizedName(name: String): XdCustomFieldPrototype? = findPrototype(name)
            ?: all().asSequence().firstOrNull { it.localizedName.equals(name, ignoreCase = true) }

        /** The prototype with this name, made with the type when there is none. */
        fun findOrCreate(name: String, type: CustomFieldType<*, *>): XdCustomFieldPrototype =
            findPrototype(name) ?: new {
                this.name = name
                this.typeName = type.name
                this.writePermissionName = "UPDATE_ISSUE"
            }.also { it.registerIssueMetaData() }
    }

    var name by xdRequiredStringProp()
    var localizedName by xdStringProp()
    var typeName by xdRequiredStringProp()

    /** The Permission needed to change the field's value, by name (e.g. UPDATE_ISSUE). */
    var writePermissionName by xdStringProp()

    /** The bundle that new project fields of this prototype take their values from. */
    var defaultBundle by xdLink0_1(XdBundle)

    /** The name an issue's value of this field is stored under. */
    val id: String get() = entity.toIdString()

    val type: CustomFieldType<*, *>
        get() = customFieldTypesManager.findType(typeName) ?: throw IllegalStateException("Unknown field type $typeName of $name")

    val presentation: String get() = localizedName?.takeIf { it.isNotBlank() } ?: name

    val isSimple: Boolean get() = type is SimpleCustomFieldType<*, *>

    private val kind: CustomFieldKind get() = type as CustomFieldKind

    /** The project fields of this prototype. */
    val instances: XdQuery<XdProjectCustomField>
        get() = XdQuery(XdProjectCustomField) {
            XdProjectCustomField.all().entities().filter { it.getLink("prototype") == entity }
        }

    fun getProjectCustomField(project: XdProject): XdProjectCustomField? =
        project.fields.asSequence().firstOrNull { it.entity.getLink("prototype") == entity }

    /** The field of this prototype in the project; it is attached (made) when there is none. */
    fun findOrCreateProjectCustomField(project: XdProject, bundle: XdBundle? = null): XdProjectCustomField {
        getProjectCustomField(project)?.let { return it }
        val field = kind.newProjectCustomField(this, bundle)
        field.entity.setLink("prototype", entity)
        project.attachField(field)
        return field
    }

    /** Makes the issue metadata name this field: a property or a link named by the prototype's id. */
    fun registerIssueMetaData() {
        if (isSimple) {
            registerProperties(XdIssue.entityType, id to kind.primitiveType)
        } else {
            registerLink(XdIssue.entityType, id, kind.valueEntityType, type.isMultiValue)
        }
    }

    /**
     * The issue's value of this field: the property value (String, Int, Double, Long millis for
     * dates, ISO period String) for a simple field; the value entity (or null) for a single-value
     * field; the list of value entities for a multi-value field.
     */
    fun getValue(issue: XdIssue): Any? = when {
        isSimple -> issue.entity.getProperty(id)
        type.isMultiValue -> issue.entity.getLinks(id).map { it.toXd<XdEntity>() }
        else -> issue.entity.getLink(id)?.toXd<XdEntity>()
    }

    /** The value entities of a reference field (empty for no value). */
    fun getValues(issue: XdIssue): List<XdEntity> = issue.entity.getLinks(id).map { it.toXd<XdEntity>() }

    /**
     * Sets the issue's value of this field; null clears it. Simple fields take a Comparable (joda
     * DateTime and periods are converted); reference fields take an XdEntity or Entity, or, for a
     * multi-value field, an Iterable of them, which replaces the values.
     */
    fun setValue(issue: XdIssue, value: Any?) {
        if (isSimple) {
            val stored: Comparable<*>? = when (value) {
                null -> null
                is DateTime -> value.millis
                is ReadablePeriod -> value.toPeriod().toString()
                is Comparable<*> -> value
                else -> throw IllegalArgumentException("Field $name can't take the value $value")
            }
            if (stored == null) issue.entity.deleteProperty(id) else issue.entity.setProperty(id, stored)
        } else {
            val targets = when (value) {
                null -> emptyList()
                is Iterable<*> -> value.map { toEntity(it) }
                else -> listOf(toEntity(value))
            }
            if (!type.isMultiValue && targets.size > 1) throw IllegalArgumentException("Field $name takes one value")
            issue.entity.deleteLinks(id)
            targets.forEach { issue.entity.addLink(id, it) }
        }
        onValueChanged(issue)
    }

    fun addValue(issue: XdIssue, value: Any) {
        if (isSimple || !type.isMultiValue) return setValue(issue, value)
        issue.entity.addLink(id, toEntity(value))
        onValueChanged(issue)
    }

    fun removeValue(issue: XdIssue, value: Any) {
        if (isSimple || !type.isMultiValue) {
            if (getValue(issue)?.let { it == value || (it as? XdEntity)?.entity == toEntityOrNull(value) } == true) setValue(issue, null)
            return
        }
        issue.entity.deleteLink(id, toEntity(value))
        onValueChanged(issue)
    }

    /** A state field keeps the issue's resolved time: set when the state becomes a resolved one. */
    private fun onValueChanged(issue: XdIssue) {
        if (isSimple || kind.valueEntityType != XdStateField.entityType) return
        val state = issue.entity.getLink(id)?.toXd<XdStateField>()
        issue.resolved = if (state?.isResolved == true) issue.resolved ?: System.currentTimeMillis() else null
    }

    private fun toEntityOrNull(value: Any?): Entity? = when (value) {
        is XdEntity -> value.entity
        is Entity -> value
        else -> null
    }

    private fun toEntity(value: Any?): Entity =
        toEntityOrNull(value) ?: throw IllegalArgumentException("Field $name takes entities, not $value")
}
