// Stand-in for the host's simple field types: values stored as a property of the issue (string,
// text, integer, float, date and date-time as Long millis, period as an ISO-8601 String); see
// README, "Stand-ins".
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.complex.common.XdBundle
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.XdSimpleProjectCustomField
import jetbrains.charisma.persistence.customfields.CustomFieldKind
import jetbrains.charisma.plugins.CustomFieldType

open class SimpleCustomFieldType<V, P>(
    override val name: String,
    override val valueType: String,
    override val primitiveType: String,
    override val namePresentation: String
) : CustomFieldType<V, P>, CustomFieldKind {
    override val isMultiValue: Boolean get() = false

    override val valueEntityType: String get() = valueType

    override fun newProjectCustomField(prototype: XdCustomFieldPrototype, bundle: XdBundle?): XdProjectCustomField =
        XdSimpleProjectCustomField.new()

    override fun toString() = name
}

val stringFieldType = SimpleCustomFieldType<String, XdCustomFieldPrototype>("string", "string", "String", "string")
val textFieldType = SimpleCustomFieldType<String, XdCustomFieldPrototype>("text", "text", "String", "text")
val integerFieldType = SimpleCustomFieldType<Int, XdCustomFieldPrototype>("integer", "int", "Integer", "integer")
val floatFieldType = SimpleCustomFieldType<Double, XdCustomFieldPrototype>("float", "float", "Double", "float")
val dateFieldType = SimpleCustomFieldType<Long, XdCustomFieldPrototype>("date", "instant", "Long", "date")
val dateTimeFieldType = SimpleCustomFieldType<Long, XdCustomFieldPrototype>("date and time", "dateTime", "Long", "date and time")
val periodFieldType = SimpleCustomFieldType<String, XdCustomFieldPrototype>("period", "period", "String", "period")

val simpleFieldTypes: List<SimpleCustomFieldType<*, *>> =
    listOf(stringFieldType, textFieldType, integerFieldType, floatFieldType, dateFieldType, dateTimeFieldType, periodFieldType)

/** The prototype with this name; made with this type when there is none. */
fun CustomFieldType<*, *>.getXdPrototype(name: String): XdCustomFieldPrototype = XdCustomFieldPrototype.findOrCreate(name, this)
