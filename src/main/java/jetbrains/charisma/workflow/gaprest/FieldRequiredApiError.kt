/*
 * Describes a workflow "Field required" failure as an API error body: the missing field goes to
 * ApiError, while the rule name, issue id, draft flag, the issue's transitions and the original
 * move command are added here, together with constant markers that tag it as a workflow require
 * error.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.gap.resource.error.ApiError

class FieldRequiredApiError(error_description: String = "", error_field: String = "", val error_rule_name: String = "", val error_issue_id: String = "", val error_issue_is_draft: Boolean = false,
                            val error_transitions: MutableList<String> = mutableListOf(),
                            val error_original_command: String = "") : ApiError(error = "Field required", error_description = error_description, error_field = error_field) {
    val error_type: String = "workflow"
    val error_workflow_type: String = "require"

    /**
     * Two errors are equal only if they have the same class, pass ApiError's check, and have equal
     * rule name, issue id, transitions list and original command; the draft flag is not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        if (error_rule_name != (other as FieldRequiredApiError).error_rule_name) return false
        if (error_issue_id != other.error_issue_id) return false
        if (error_transitions != other.error_transitions) return false
        if (error_original_command != other.error_original_command) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result += 31 * result + error_rule_name.hashCode()
        result += 31 * result + error_issue_id.hashCode()
        result += 31 * result + error_transitions.hashCode()
        result += 31 * result + error_original_command.hashCode()
        return result
    }
}
