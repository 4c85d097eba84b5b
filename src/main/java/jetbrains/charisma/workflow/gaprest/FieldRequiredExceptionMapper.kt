/*
 * Turns a FieldRequiredException from a workflow rule into an HTTP 400 JSON response carrying a
 * FieldRequiredApiError, enriched with data taken from the current GapContext.
 */
package jetbrains.charisma.workflow.gaprest

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.charisma.persistent.GapContext
import jetbrains.charisma.workflow.exceptions.FieldRequiredException
import jetbrains.youtrack.gaprest.mappers.YouTrackGapExceptionMapper

@Provider
class FieldRequiredExceptionMapper : ExceptionMapper<FieldRequiredException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: FieldRequiredException): Response {
        // The request's GapContext supplies the issue's transitions and original move command for
        // the error body.
        val context = GapContext.getValue()
        val issue = exception.issue
        // The exception doubles as the issue container passed to isDraft.
        return jsonResponse(400).entity(
                FieldRequiredApiError(
                        error_description = exception.localizedMessage,
                        error_field = exception.fieldName,
                        error_rule_name = exception.ruleFullName,
                        error_issue_id = issue.toIdString(),
                        error_issue_is_draft = isDraft(exception, issue),
                        error_transitions = context.getTransitions(issue),
                        error_original_command = context.getMoveCommand(issue))
        ).build()
    }
}
