// Stand-in for the host's REST layer: a client error with a localized message.
package jetbrains.youtrack.gaprest.exception

import jetbrains.gap.resource.error.ApiError
import javax.ws.rs.ClientErrorException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

class LocalizedClientErrorException(status: Response.Status, key: String, vararg args: Any?) : ClientErrorException(
    Response.status(status).type(MediaType.APPLICATION_JSON_TYPE)
        .entity(ApiError(error = status.reasonPhrase, error_description = localized(key, args)))
        .build()
)
