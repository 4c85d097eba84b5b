// Stand-in for the host's bundle field types: values are elements of a field bundle, stored as
// links of the issue; see README, "Stand-ins".
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.customfields.persistence.fields.XdOwnedField
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.customfields.persistence.fields.XdStateField
import jetbrains.charisma.persistence.customfields.CustomFieldKind
import jetbrains.charisma.plugins.CustomFieldType
import kotlinx.dnq.XdEntityType

class BundleCustomFieldType(
    override val name: String,
    override val valueType: String,
    override val isMultiValue: Boolean,
    override val namePresentation: String,
    private val bundleType: XdEntityType<XdFieldBundle>
) : CustomFieldType<XdFieldBundle, XdCustomFieldPrototype>, CustomFieldKind {
    override val primitiveType: String get() = valueType
    override val valueEntityType: String get() = valueType

    /** The field takes its values from the bundle given, else from the prototype's default bundle (made when missing). */
    override fun newProjectCustomField(prototype: XdCustomFieldPrototype, bundle: XdBundle?): XdProjectCustomField {
        val fieldBundle = bundle ?: prototype.defaultBundle
            ?: bundleType.new { name = prototype.name }.also { prototype.defaultBundle = it }
        require(fieldBundle.entity.type == bundleType.entityType) { "A $name field takes a ${bundleType.entityType}, not ${fieldBundle.entity.type}" }
        return XdBundleProjectCustomField.new().also { it.entity.setLink("bundle", fieldBundle.entity) }
    }

    override fun toString() = name
}

val enumFieldType = BundleCustomFieldType("enum[1]", XdEnumField.entityType, false, "enum", XdEnumBundle)
val enumMultiFieldType = BundleCustomFieldType("enum[*]", XdEnumField.entityType, true, "enum (multiple)", XdEnumBundle)
val stateFieldType = BundleCustomFieldType("state[1]", XdStateField.entityType, false, "state", XdStateBundle)
val versionFieldType = BundleCustomFieldType("version[1]", XdProjectVersion.entityType, false, "version", XdVersionBundle)
val versionMultiFieldType = BundleCustomFieldType("version[*]", XdProjectVersion.entityType, true, "version (multiple)", XdVersionBundle)
val buildFieldType = BundleCustomFieldType("build[1]", XdBuild.entityType, false, "build", XdBuildBundle)
val buildMultiFieldType = BundleCustomFieldType("build[*]", XdBuild.entityType, true, "build (multiple)", XdBuildBundle)
val ownedFieldType = BundleCustomFieldType("ownedField[1]", XdOwnedField.entityType, false, "owned field", XdOwnedBundle)
val ownedMultiFieldType = BundleCustomFieldType("ownedField[*]", XdOwnedField.entityType, true, "owned field (multiple)", XdOwnedBundle)

val bundleFieldTypes: List<BundleCustomFieldType> = listOf(enumFieldType, enumMultiFieldType, stateFieldType, versionFieldType,
    versionMultiFieldType, buildFieldType, buildMultiFieldType, ownedFieldType, ownedMultiFieldType)
