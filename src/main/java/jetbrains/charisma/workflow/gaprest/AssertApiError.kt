/*
 * Describes a failed workflow assertion as an API error body with the fixed error "Assertion
 * failed", adding the rule name, issue id and draft flag, plus constant markers that tag it as a
 * workflow assert error.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.gap.resource.error.ApiError

class AssertApiError(error_description: String = "", val error_rule_name: String = "", val error_issue_id: String = "", val error_issue_is_draft: Boolean = false) : ApiError(error = "Assertion failed", error_description = error_description) {
    val error_type: String = "workflow"
    val error_workflow_type: String = "assert"

    /**
     * Two errors are equal only if they have the same class, pass ApiError's check, and share rule
     * name and issue id; the draft flag is not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        if (error_rule_name != (other as AssertApiError).error_rule_name) return false
        if (error_issue_id != other.error_issue_id) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + error_rule_name.hashCode()
        result = 31 * result + error_issue_id.hashCode()
        return result
    }
}
