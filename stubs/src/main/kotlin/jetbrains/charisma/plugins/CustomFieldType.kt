// Stand-in for the host's custom field types: what every field type tells about itself; see README, "Stand-ins".
package jetbrains.charisma.plugins

/**
 * A type of custom field (e.g. "enum[1]", "user[*]", "string"). V is the type of its values, P of its
 * prototypes.
 */
interface CustomFieldType<V, P> {
    /** The type's id, e.g. "enum[1]". */
    val name: String

    /** The entity or primitive type of the values, e.g. "EnumBundleElement" or "string". */
    val valueType: String

    val isMultiValue: Boolean

    /** The type's name as shown to users. */
    val namePresentation: String
}
