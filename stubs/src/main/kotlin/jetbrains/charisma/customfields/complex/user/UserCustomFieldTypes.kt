// Stand-in for the host's user field types: values are users of a users bundle, stored as links of
// the issue; see README, "Stand-ins".
package jetbrains.charisma.customfields.complex.user

import jetbrains.charisma.customfields.complex.common.XdBundle
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.charisma.persistence.customfields.CustomFieldKind
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup

class UserCustomFieldType(
    override val name: String,
    override val isMultiValue: Boolean,
    override val namePresentation: String
) : CustomFieldType<XdUser, XdCustomFieldPrototype>, CustomFieldKind {
    override val valueType: String get() = XdUser.entityType
    override val primitiveType: String get() = valueType
    override val valueEntityType: String get() = valueType

    /** The field takes users from the bundle given, else from the prototype's default bundle (all users when made). */
    override fun newProjectCustomField(prototype: XdCustomFieldPrototype, bundle: XdBundle?): XdProjectCustomField {
        val usersBundle = bundle ?: prototype.defaultBundle ?: XdUserBundle.new { name = prototype.name }.also {
            it.groups.add(XdUserGroup.allUsersGroup())
            prototype.defaultBundle = it
        }
        require(usersBundle is XdUserBundle) { "A $name field takes a users bundle, not ${usersBundle.entity.type}" }
        return XdUserProjectCustomField.new().also { it.entity.setLink("bundle", usersBundle.entity) }
    }

    override fun toString() = name
}

val userFieldType = UserCustomFieldType("user[1]", false, "user")
val userMultiFieldType = UserCustomFieldType("user[*]", true, "user (multiple)")

val userFieldTypes: List<UserCustomFieldType> = listOf(userFieldType, userMultiFieldType)
