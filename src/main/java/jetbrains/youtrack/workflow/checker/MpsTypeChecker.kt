/*
 * Checks a primitive field's type by comparing the resolver's type name, ignoring case, with
 * either the required type's name or its primitive type name, and reports a mismatch to the
 * listener.
 */
package jetbrains.youtrack.workflow.checker

import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType
import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver
import jetbrains.youtrack.workflow.requirement.FieldRequirement
import jetbrains.youtrack.workflow.requirement.TypeRequirement
import jetbrains.youtrack.workflow.wrappers.XdValueResolveUtil

open class MpsTypeChecker(listener: TypeProblemListener, globalResolver: XdValueResolveUtil) : TypeChecker(listener, globalResolver) {
    override fun checkPrimitiveType(fieldRequirement: FieldRequirement, fieldType: TypeRequirement, resolver: TypedValueResolver) {
        // The resolver's "dateTime" is compared as "instant", so a required type named Instant
        // matches it.
        val actualTypeName = if ("dateTime" == resolver.typeName) "instant" else resolver.typeName

        if (!actualTypeName.equals(fieldType.name, ignoreCase = true)
            && !actualTypeName.equals(YPrimitiveType.getPrimitiveTypeName(fieldType.name), ignoreCase = true)
        ) {
            listener.badTypeName(fieldRequirement, resolver)
        }
    }
}
