/*
 * Picks issue custom fields that are already state-machine wrappers, or database single-value
 * fields whose project field has a state machine, and wraps them in StateMachineIssueCustomField.
 */
package jetbrains.charisma.workflow.statemachine

import jetbrains.charisma.customfields.common.DatabaseSingleValueIssueCustomField
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistence.customfields.IssueCustomFieldPostProcessor
import jetbrains.youtrack.workflow.model.StateMachine

open class StateMachineIssueCustomFieldPostProcessor : IssueCustomFieldPostProcessor {

    /**
     * The cast is unchecked, so a field that failed isAcceptable throws here, and an accepted
     * wrapper gets wrapped once more.
     */
    override fun postProcess(issueCustomField: IssueCustomField): IssueCustomField {
        @Suppress("Unchecked_Cast")
        return StateMachineIssueCustomField(issueCustomField as DatabaseSingleValueIssueCustomField<*>)
    }

    override fun isAcceptable(issueCustomField: IssueCustomField): Boolean =
            issueCustomField is StateMachineIssueCustomField ||
                    issueCustomField is DatabaseSingleValueIssueCustomField<*> && StateMachine.getStateMachine(issueCustomField.projectCustomField!!.entity) != null
}
