// Stand-in for the host's REST framework: a to-one property served as a resource; setting it
// takes the body's value as doFind resolves it.
package jetbrains.gap.resource.components.impl.link

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.components.impl.GapResources
import jetbrains.gap.resource.json.GapJson
import jetbrains.gap.resource.metadata.MetaData
import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1

open class ChildLink<P, V>(val parent: P, val property: KMutableProperty1<P, V>, val meta: MetaData<P, V>) {
    open fun doFind(value: V): V? = value

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(): Any? {
        GapResources.assertCanAccess(parent)
        return property.get(parent)
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Suppress("UNCHECKED_CAST")
    fun set(body: String): Any? {
        GapResources.assertCanAccess(parent)
        if ((parent as? Secured)?.canUpdateProperty(property) == false) throw ForbiddenException("Access denied")
        val type = (property.returnType.classifier as KClass<*>).java
        val found = doFind(GapJson.parse(body, type) as V) ?: throw BadRequestException("Unknown value for ${property.name}")
        property.set(parent, found)
        return property.get(parent)
    }

    @Path("{property}")
    fun subResource(@PathParam("property") name: String): Any = GapResources.subResource(property.get(parent) as Entity, name)
}
