/*
 * Maps any IOException to an HTTP 500 JSON response with a fixed io_error code and description.
 */
package jetbrains.charisma.workflow.gaprest

import java.io.IOException

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.gap.resource.error.ApiError
import jetbrains.youtrack.gaprest.mappers.YouTrackGapExceptionMapper

@Provider
class IOExceptionMapper : ExceptionMapper<IOException>, YouTrackGapExceptionMapper {
    /**
     * The exception message goes into error_attribute, falling back to a generic text when the
     * message is null.
     */
    override fun toResponse(exception: IOException): Response = jsonResponse(500).entity(
            ApiError(
                    error = "io_error",
                    error_description = "Cannot write response body because of I/O error",
                    error_attribute = exception.message ?: "I/O Error occurred")
    ).build()
}
