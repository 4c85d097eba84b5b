/*
 * Allows the add-value-to-bundle quick fix for a project custom field only when
 * StateMachine.getStateMachine finds no state machine for the field's entity.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.charisma.customfields.complex.common.parser.AddValueToBundleCommandQuickFixProvider
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import org.springframework.stereotype.Component

@Component
class StateMachineIsAttachedToProjectField : AddValueToBundleCommandQuickFixProvider.CanAddValueToBundleAdditionalChecker {

  override fun canApplyQuickFix(field: XdProjectCustomField): Boolean {
    return StateMachine.getStateMachine(field.entity) == null
  }
}
