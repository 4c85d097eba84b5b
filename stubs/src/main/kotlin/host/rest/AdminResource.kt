// Stand-in host's administration screens that ask the modules' beans: hosted auto-unload,
// statistics, keyboard shortcuts, the server locale, and merging or deleting users.
package host.rest

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.plugins.UserMergeHandlers
import jetbrains.charisma.statistics.StatisticsCommonParamsProvider
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.hosted.HostedAutoUnloadRestrictor
import jetbrains.youtrack.api.l10n.YouTrackLocalizer
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdUser
import jetbrains.charisma.persistent.getLoggedInUserOrNull
import kotlinx.dnq.toXd
import java.util.Locale
import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType

@Path("admin")
@Produces(MediaType.APPLICATION_JSON)
class AdminResource {
    private fun <T> beans(type: Class<T>): Collection<T> = ServiceLocator.getApplicationContext().getBeansOfType(type).values

    private fun assertAdmin() {
        val user = getLoggedInUserOrNull()?.toXd<XdUser>()
        if (user == null || !user.hasPermission(Permission.ADMIN_UPDATE_APP)) throw ForbiddenException("Access denied")
    }

    /** Whether the hosted service may unload this instance: only when no restrictor objects. */
    @GET
    @Path("hosted/canAutoUnload")
    fun canAutoUnload(): Map<String, Boolean> = mapOf("canAutoUnload" to beans(HostedAutoUnloadRestrictor::class.java).all { it.canAutoUnload() })

    @GET
    @Path("statistics")
    fun statistics(): Map<String, Int> = beans(StatisticsCommonParamsProvider::class.java).fold(sortedMapOf()) { all, p -> all.apply { putAll(p.intParams) } }

    @GET
    @Path("shortcuts")
    fun shortcuts(): List<Map<String, Any?>> = beans(LocalizedKeyStroke::class.java).sortedBy { it.id }.map { stroke ->
        mapOf("id" to stroke.id, "name" to stroke.name, "keys" to stroke.bindings.mapKeys { it.key?.name ?: "any" })
    }

    /** Switches the server locale, e.g. {"locale": "de"}. */
    @POST
    @Path("locale")
    @Consumes(MediaType.APPLICATION_JSON)
    fun locale(body: String): Map<String, String> {
        assertAdmin()
        val tag = ObjectMapper().readTree(body).path("locale").asText().ifEmpty { throw BadRequestException("A locale is needed") }
        ServiceLocator.getBean<YouTrackLocalizer>("youTrackLocalizer").changeServerLocale(Locale.forLanguageTag(tag))
        return mapOf("locale" to tag)
    }

    /** Merges the user into another one: what was the user's goes to the other. */
    @POST
    @Path("users/{login}/mergeInto/{into}")
    fun merge(@PathParam("login") login: String, @PathParam("into") into: String): Map<String, String> {
        assertAdmin()
        val from = user(login)
        UserMergeHandlers.userMerged(from.entity, user(into).entity)
        from.delete()
        return mapOf("merged" to login, "into" to into)
    }

    /** Deletes the user; what was the user's goes to the successor where a handler asks for one. */
    @DELETE
    @Path("users/{login}")
    fun deleteUser(@PathParam("login") login: String, @QueryParam("successor") successor: String?) {
        assertAdmin()
        val deleted = user(login)
        UserMergeHandlers.userDeleted(deleted.entity, successor?.let { user(it).entity })
        deleted.delete()
    }

    private fun user(login: String): XdUser = XdUser.findUser(login) ?: throw NotFoundException("No user $login")
}
