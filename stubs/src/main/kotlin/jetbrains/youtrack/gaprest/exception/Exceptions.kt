// Stand-in for the host's REST layer: 400 answers with a localized message.
package jetbrains.youtrack.gaprest.exception

import jetbrains.gap.resource.error.ApiError
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.mps.internationalization.runtime.Localizer
import javax.ws.rs.BadRequestException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

internal fun localized(key: String, args: Array<out Any?>): String =
    ServiceLocator.getBean<Localizer>("localizer").localizedMsg(key, *args)

private fun badRequest(error: ApiError): Response = Response.status(400).type(MediaType.APPLICATION_JSON_TYPE).entity(error).build()

class LocalizedBadRequestException private constructor(error: ApiError) : BadRequestException(error.error_description, badRequest(error)) {
    constructor(key: String, vararg args: Any?) : this(ApiError(error = "bad_request", error_description = localized(key, args)))
}

/** What a missing required field gives. */
fun fieldRequiredError(entityClass: Class<*>, field: String): String = "${entityClass.simpleName}.$field is required"

class LocalizedFieldException private constructor(error: ApiError) : BadRequestException(error.error_description, badRequest(error)) {
    constructor(field: String, entityClass: Class<*>, error: String, key: String) :
        this(ApiError(error = error, error_description = localized(key, emptyArray()), error_field = field))
}
