/*
 * Turns an AssertException thrown by a workflow rule into an HTTP 400 JSON response whose body is
 * an AssertApiError.
 */
package jetbrains.charisma.workflow.gaprest

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.charisma.workflow.exceptions.AssertException
import jetbrains.youtrack.gaprest.mappers.YouTrackGapExceptionMapper

@Provider
class AssertExceptionMapper : ExceptionMapper<AssertException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: AssertException): Response {
        val issue = exception.issue
        // The exception's localized message, rule full name and issue id fill the error, and the
        // draft flag comes from isDraft, with the exception acting as the issue container.
        return jsonResponse(400).entity(
                AssertApiError(
                        error_description = exception.localizedMessage,
                        error_rule_name = exception.ruleFullName,
                        error_issue_id = issue.toIdString(),
                        error_issue_is_draft = isDraft(exception, issue))
        ).build()
    }
}
