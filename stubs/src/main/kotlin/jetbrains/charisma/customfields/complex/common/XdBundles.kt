// Stand-in for the host's bundles: the value sets of bundle fields. A field bundle owns its values
// (link "children", ordered by ordinal); the users bundle is in complex.user; see README, "Stand-ins".
package jetbrains.charisma.customfields.complex.common

import com.jetbrains.teamsys.dnq.database.EntityModel
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdOwnedField
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.customfields.persistence.fields.XdStateField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.registerLink
import jetbrains.youtrack.persistent.registerProperties
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import kotlinx.dnq.xdRequiredStringProp

/** A set of values that project fields take their values from. */
abstract class XdBundle(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdBundle>() {
        init {
            registerProperties("Bundle", "name" to "String")
        }
    }

    var name by xdRequiredStringProp()

    /** The project fields that take their values from this bundle. */
    val usagesInProjectFields: List<XdProjectCustomField>
        get() = XdProjectCustomField.all().asSequence().filter { it.entity.getLink("bundle") == entity }.toList()

    /** Anyone may read a bundle; changing it takes UPDATE_PROJECT in every project using it, or ADMIN_UPDATE_APP. */
    fun isAccessible(operation: Operation, user: XdUser): Boolean = when (operation) {
        Operation.READ -> true
        else -> user.hasPermission(Permission.ADMIN_UPDATE_APP) || usagesInProjectFields.let { usages ->
            usages.isNotEmpty() && usages.all { user.hasPermission(Permission.UPDATE_PROJECT, it.project) }
        }
    }
}

/** A bundle that owns its values; each kind of bundle makes values of its own type. */
abstract class XdFieldBundle(entity: Entity) : XdBundle(entity) {
    companion object : XdNaturalEntityType<XdFieldBundle>() {
        init {
            registerLink("FieldBundle", "children", "Field", true)
        }
    }

    /** The entity type of this bundle's values. */
    abstract val elementType: XdEntityType<XdField>

    /** The values, by ordinal. */
    val values: List<XdField>
        get() = entity.getLinks("children").map { it.toXd<XdField>() }.sortedBy { it.ordinal }

    fun findElement(name: String): XdField? = values.firstOrNull { it.name == name }

    /** Adds a value with this name at the end of the bundle. */
    fun createElement(name: String): XdField {
        val element = elementType.new { this.name = name; ordinal = (values.maxOfOrNull { it.ordinal } ?: -1) + 1 }
        EntityModel.registerChildLink(entity.type, "children")
        entity.addLink("children", element.entity)
        element.entity.setLink("bundle", entity)
        return element
    }
}

class XdEnumBundle(entity: Entity) : XdFieldBundle(entity) {
    companion object : XdNaturalEntityType<XdEnumBundle>()

    override val elementType: XdEntityType<XdField> get() = XdEnumField
}

class XdStateBundle(entity: Entity) : XdFieldBundle(entity) {
    companion object : XdNaturalEntityType<XdStateBundle>()

    override val elementType: XdEntityType<XdField> get() = XdStateField
}

class XdVersionBundle(entity: Entity) : XdFieldBundle(entity) {
    companion object : XdNaturalEntityType<XdVersionBundle>()

    override val elementType: XdEntityType<XdField> get() = XdProjectVersion
}

class XdBuildBundle(entity: Entity) : XdFieldBundle(entity) {
    companion object : XdNaturalEntityType<XdBuildBundle>()

    override val elementType: XdEntityType<XdField> get() = XdBuild
}

class XdOwnedBundle(entity: Entity) : XdFieldBundle(entity) {
    companion object : XdNaturalEntityType<XdOwnedBundle>()

    override val elementType: XdEntityType<XdField> get() = XdOwnedField
}
