/*
 * Reports that a field's actual type differs from the type its requirement names.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver
import jetbrains.youtrack.workflow.requirement.FieldRequirement

class BadTypeNameProblem(expectedFieldRequirement: FieldRequirement, actualValueResolver: TypedValueResolver) : TypeProblem(expectedFieldRequirement, actualValueResolver) {
    /**
     * Recomputed on each read from the field name, the expected type name from the requirement and
     * the resolver's type name, in that slot order.
     */
    override val message: String
        get() {
            val fieldName = expectedFieldRequirement.name
            val expectedType = expectedFieldRequirement.type.name
            val actualType = actualValueResolver.typeName
            return localizer.localizedMsg(
                    "BadTypeNameProblem.Field_{0}_should_have_type_{1}_but_the_actual_field_type_is_{2}", fieldName, expectedType, actualType)
        }
}
