/*
 * Reports that a field's value count does not match the requirement, for example a single value
 * where many are needed.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver
import jetbrains.youtrack.workflow.requirement.FieldRequirement

class BadCardinalityProblem(expectedFieldRequirement: FieldRequirement,
                            actualValueResolver: TypedValueResolver) : TypeProblem(expectedFieldRequirement, actualValueResolver) {

    /**
     * Recomputed on each read: a requirement whose type is multiple picks the localized
     * multi-value word, otherwise single-value, which fills the second slot.
     */
    override val message: String
        get() {
            val type = expectedFieldRequirement.type
            val messageId = (if (type.multiple) "BadCardinalityProblem.multi-value" else "BadCardinalityProblem.single-value")
            val expectedFieldType = localizer.localizedMsg(messageId)
            return localizer.localizedMsg("BadCardinalityProblem.Field_{0}_should_be_{expected_type}",
                    expectedFieldRequirement.name, expectedFieldType)
        }
}
