// Stand-in host's HTTP layer: JSON answers for the exceptions that no module mapper takes.
package host.web

import jetbrains.gap.resource.error.ApiError
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import mu.KLogging
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

object ErrorMappers : KLogging() {
    fun error(status: Int, error: String, description: String?): Response =
        Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(ApiError(error = error, error_description = description)).build()
}

/** An HTTP error: its own body if it has one, else its reason and message. */
@Provider
class WebApplicationExceptionMapper : ExceptionMapper<WebApplicationException> {
    override fun toResponse(e: WebApplicationException): Response {
        if (e.response.hasEntity()) return e.response
        val status = e.response.statusInfo
        return ErrorMappers.error(status.statusCode, status.reasonPhrase.lowercase().replace(' ', '_'), e.message)
    }
}

/** A refusal by the application's rules (the workflow's among them): 400 with its message and, where it has one, its text for the user. */
@Provider
class LogicExceptionMapper : ExceptionMapper<LogicException> {
    override fun toResponse(e: LogicException): Response =
        ErrorMappers.error(400, "workflow", if (e.localizedMessage == e.message) e.message else "${e.message}\n${e.localizedMessage}")
}

@Provider
class ThrowableMapper : ExceptionMapper<Throwable> {
    override fun toResponse(e: Throwable): Response {
        ErrorMappers.logger.error(e) { "Request failed" }
        return ErrorMappers.error(500, "server_error", e.message ?: e.javaClass.name)
    }
}
