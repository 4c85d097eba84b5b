// Stand-in for the host's command quick fix that adds an unknown value to a field's bundle; see
// README, "Stand-ins".
package jetbrains.charisma.customfields.complex.common.parser

import jetbrains.charisma.customfields.complex.common.XdFieldBundle
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.springframework.configuration.runtime.ServiceLocator

object AddValueToBundleCommandQuickFixProvider {
    /** Beans of this type may forbid the quick fix for a field. */
    interface CanAddValueToBundleAdditionalChecker {
        fun canApplyQuickFix(field: XdProjectCustomField): Boolean
    }

    /** Whether a value may be added to the field's bundle: a field bundle, and no checker bean refuses. */
    fun canApplyQuickFix(field: XdProjectCustomField): Boolean = field.bundle is XdFieldBundle &&
        (ServiceLocator.getApplicationContext()?.getBeansOfType(CanAddValueToBundleAdditionalChecker::class.java)?.values
            ?: emptyList()).all { it.canApplyQuickFix(field) }
}
