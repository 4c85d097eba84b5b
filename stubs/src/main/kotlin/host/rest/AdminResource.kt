// Stand-in host's administration screens that ask the modules' beans.
package host.rest

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.hosted.HostedAutoUnloadRestrictor
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

@Path("admin")
@Produces(MediaType.APPLICATION_JSON)
class AdminResource {
    private fun <T> beans(type: Class<T>): Collection<T> = ServiceLocator.getApplicationContext().getBeansOfType(type).values

    /** Whether the hosted service may unload this instance: only when no restrictor objects. */
    @GET
    @Path("hosted/canAutoUnload")
    fun canAutoUnload(): Map<String, Boolean> = mapOf("canAutoUnload" to beans(HostedAutoUnloadRestrictor::class.java).all { it.canAutoUnload() })
}
