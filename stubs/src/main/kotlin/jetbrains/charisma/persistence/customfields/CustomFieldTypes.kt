// Stand-in for the host's custom field types: the registry of the field types that prototypes are
// made with, and what each type does when a field is attached to a project; see README, "Stand-ins".
package jetbrains.charisma.persistence.customfields

import jetbrains.charisma.customfields.complex.common.bundleFieldTypes
import jetbrains.charisma.customfields.complex.common.XdBundle
import jetbrains.charisma.customfields.complex.user.userFieldTypes
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.simple.common.simpleFieldTypes
import jetbrains.charisma.plugins.CustomFieldType

/** What the domain needs of a field type besides CustomFieldType. */
interface CustomFieldKind {
    /** For a simple type: the primitive type of the stored property ("String", "Integer", "Double", "Long"). */
    val primitiveType: String

    /** For a reference type: the entity type of the values. */
    val valueEntityType: String

    /** Makes a project field of this type for the prototype (not yet attached to a project). */
    fun newProjectCustomField(prototype: XdCustomFieldPrototype, bundle: XdBundle?): XdProjectCustomField
}

class CustomFieldTypesManager {
    val types: List<CustomFieldType<*, *>> by lazy { simpleFieldTypes + bundleFieldTypes + userFieldTypes }

    /** The type with this name (e.g. "enum[1]", "string"), or null. */
    fun findType(name: String): CustomFieldType<*, *>? = types.firstOrNull { it.name == name }
}

val customFieldTypesManager = CustomFieldTypesManager()
