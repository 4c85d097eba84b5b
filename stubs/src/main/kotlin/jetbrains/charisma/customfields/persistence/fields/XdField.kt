// Stand-in for the host's custom field values: the elements of a bundle are entities of type
// "Field" (and its subtypes per field kind), with a name and an ordinal; see README, "Stand-ins".
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.customfields.complex.common.XdFieldBundle
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.registerLink
import jetbrains.youtrack.persistent.registerProperties
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A value of a bundle field; it belongs to one bundle (link "bundle", the bundle's "children"). */
abstract class XdField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdField>() {
        init {
            registerProperties("Field", "name" to "String", "ordinal" to "Integer", "description" to "String")
            registerLink("Field", "bundle", "FieldBundle", false)
        }
    }

    var name by xdRequiredStringProp()
    var ordinal by xdIntProp()
    var description by xdStringProp()

    val bundle: XdFieldBundle? get() = entity.getLink("bundle")?.toXd()
}

class XdEnumField(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdEnumField>()
}

/** A value of a state field; resolved states mark the issue resolved. */
class XdStateField(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdStateField>("State") {
        init {
            registerProperties("State", "isResolved" to "Boolean")
        }
    }

    var isResolved by xdBooleanProp()
}

class XdProjectVersion(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdProjectVersion>() {
        init {
            registerProperties("ProjectVersion", "released" to "Boolean", "archived" to "Boolean", "releaseDate" to "Long")
        }
    }

    var released by xdBooleanProp()
    var archived by xdBooleanProp()
    var releaseDate by xdNullableLongProp()
}

class XdBuild(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdBuild>() {
        init {
            registerProperties("Build", "assembleDate" to "Long")
        }
    }

    var assembleDate by xdNullableLongProp()
}

class XdOwnedField(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdOwnedField>() {
        init {
            registerLink("OwnedField", "owner", "User", false)
        }
    }

    var owner by xdLink0_1(XdUser)
}
