// Stand-in for the host's REST framework: resources over a single value or a read-only list.
package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.GapResources
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import kotlin.reflect.KProperty1

open class SingleValueWithSubResources<T>(val value: T) : Resource<T> {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(): Any? {
        GapResources.assertCanAccess(value)
        return value
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun update(body: String): Any? = GapResources.update(value as Entity, body)

    @Path("{property}")
    fun subResource(@PathParam("property") name: String): Any = GapResources.subResource(value as Entity, name)
}

open class ReadOnlySequenceWithSubResources<P, V>(val parent: P, val property: KProperty1<P, List<V>>) {
    private fun values(): Sequence<Any?> = when (val v: Any? = property.get(parent)) {
        is Iterable<*> -> v.asSequence()
        is Sequence<*> -> v
        else -> emptySequence()
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun list(): List<Any?> = GapResources.visible(values())

    @Path("{id}")
    fun element(@PathParam("id") id: String): Any =
        SingleValueWithSubResources(values().firstOrNull { (it as? Entity)?.id == id } ?: throw NotFoundException("No $id"))
}

class SingleValueResourceFactory : ReadOnlyResourceFactory<Any, Any?> {
    override fun getSubResourceForEntity(parent: Any, property: KProperty1<Any, Any?>, filter: ((Any, Any?) -> Boolean)?): Any? =
        SingleValueWithSubResources(property.get(parent))
}
