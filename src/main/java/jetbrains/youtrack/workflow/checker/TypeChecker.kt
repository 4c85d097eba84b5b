/*
 * Checks a type requirement against a resolved entity and reports each mismatch to a
 * TypeProblemListener instead of throwing. checkType verifies the required fields first and the
 * required enum values second. A field that resolves to a non-primitive entity goes back through
 * checkType with its own nested requirement, so the check recurses through the requirement tree.
 * Issue-link fields are looked up by name through the shared XdValueResolveUtil rather than the
 * entity's resolver.
 */
package jetbrains.youtrack.workflow.checker

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType
import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.scripts.wrappers.SimpleValueResolver
import jetbrains.youtrack.workflow.requirement.FieldRequirement
import jetbrains.youtrack.workflow.requirement.TypeRequirement
import jetbrains.youtrack.workflow.wrappers.XdValueResolveUtil

open class TypeChecker(protected val listener: TypeProblemListener, private val globalResolver: XdValueResolveUtil) {

    /**
     * Checks whether specified requirements are satisfied
     *
     * @param requirement Requirements imposed on a type
     * @param resolver entity resolver to be checked
     */
    fun check(requirement: TypeRequirement, resolver: EntityValueResolver) {
        checkType(requirement, resolver)
    }

    /**
     * Fields are checked before values, and neither step stops the other, so every mismatch is
     * reported.
     */
    private fun checkType(typeRequirement: TypeRequirement, entityValueResolver: EntityValueResolver) {
        checkFields(typeRequirement, entityValueResolver)
        checkValues(typeRequirement, entityValueResolver)
    }

    private fun checkValues(typeRequirement: TypeRequirement, entityValueResolver: EntityValueResolver) {
        // A null values list means no values are required; each listed name that the resolver
        // cannot map to an enum reference is reported.
        typeRequirement.values?.forEach {
            if (entityValueResolver.resolveEnumReference(it) == null) {
                listener.noSuchValue(typeRequirement, entityValueResolver, it)
            }
        }
    }

    private fun checkFields(typeRequirement: TypeRequirement, typeResolver: TypedValueResolver) {
        typeRequirement.fields?.forEach { f ->
            val typeName = f.type.name
            val valueResolver =
                if (typeName == XdIssueLinkPrototype.entityType) {
                    globalResolver.findLinkTypeResolver(null, null, f.name)
                } else {
                    typeResolver.resolveProperty(f.name)
                }
            // When nothing resolves, a custom field prototype with that name picks the problem. If
            // the prototype's type matches the required name neither directly, nor by value type,
            // nor through the primitive-name mapping, the field exists with another type and
            // badTypeName reports the prototype's type name. Otherwise the field is reported as
            // missing.
            if (valueResolver == null) {
                val field = XdCustomFieldPrototype.findPrototype(f.name)
                val fieldType = field?.type
                if (fieldType != null && typeName != fieldType.valueType && typeName != fieldType.name &&
                    typeName != XdIssueLinkPrototype.entityType &&
                    !YPrimitiveType.getPrimitiveTypeName(typeName).equals(fieldType.valueType, ignoreCase = true)
                ) {
                    listener.badTypeName(f, SimpleValueResolver(null, fieldType.name))
                } else {
                    listener.noSuchField(typeRequirement, f)
                }
            } else {
                checkField(f, valueResolver)
            }
        }
    }

    /**
     * Primitiveness must match first. A non-primitive resolver is then compared for cardinality
     * and is still descended into as an entity, even when the cardinality differs, so its nested
     * fields are checked.
     */
    fun checkField(fieldRequirement: FieldRequirement, resolver: TypedValueResolver) {
        val fieldType = fieldRequirement.type
        if (resolver.isPrimitive != fieldType.primitive) {
            listener.badTypeName(fieldRequirement, resolver)
        } else {
            if (resolver.isPrimitive) {
                checkPrimitiveType(fieldRequirement, fieldType, resolver)
            } else {
                if (resolver.isMultiple != fieldType.multiple) {
                    listener.badCardinality(fieldRequirement, resolver)
                }
                checkType(fieldType, resolver as EntityValueResolver)
            }
        }
    }

    /**
     * Accepts the resolver's type name if it equals the required name or that name's primitive
     * mapping, ignoring case.
     */
    protected open fun checkPrimitiveType(fieldRequirement: FieldRequirement,
                                          fieldType: TypeRequirement,
                                          resolver: TypedValueResolver) {
        val typeName = resolver.typeName
        if (!(typeName.equals(fieldType.name, ignoreCase = true) ||
                typeName.equals(YPrimitiveType.getPrimitiveTypeName(fieldType.name), ignoreCase = true))) {
            listener.badTypeName(fieldRequirement, resolver)
        }
    }

}
