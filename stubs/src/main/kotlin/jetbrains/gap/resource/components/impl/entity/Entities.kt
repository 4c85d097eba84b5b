// Stand-in for the host's REST framework: a collection of entities served as a resource (list,
// create, and each element by id with get, update, delete and its sub-resources).
package jetbrains.gap.resource.components.impl.entity

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.components.impl.GapResources
import jetbrains.gap.resource.json.GapJson
import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import kotlin.reflect.KClass

interface RootEntitySequenceResource<T : Any> {
    val baseType: KClass<T>
    val all: Sequence<T>

    /** Makes the element that a request body describes; by default a new one updated from the body. */
    @Suppress("UNCHECKED_CAST")
    fun doApply(entity: T): T = (baseType.java.getDeclaredConstructor().newInstance() as Entity).also { it.updateFrom(entity as Entity) } as T

    fun doDelete(entity: T) {}

    fun assertUpdateAccess() {}
}

/** Serves a RootEntitySequenceResource over HTTP. */
class RootEntitySequenceResourceAdapter<T : Any>(private val resource: RootEntitySequenceResource<T>) : ElementContainer {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun list(): List<Any?> = GapResources.visible(resource.all)

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Suppress("UNCHECKED_CAST")
    fun create(body: String): Any {
        resource.assertUpdateAccess()
        return resource.doApply(GapJson.parse(body, resource.baseType.java) as T)
    }

    @Path("{id}")
    fun element(@PathParam("id") id: String): Any {
        val element = resource.all.firstOrNull { (it as Entity).id == id } ?: throw NotFoundException("No $id")
        GapResources.assertCanAccess(element)
        return RootSequenceElementResource(element, this)
    }

    override fun assertUpdateAccess() = resource.assertUpdateAccess()

    @Suppress("UNCHECKED_CAST")
    override fun deleteElement(element: Any) = resource.doDelete(element as T)
}

/** The resource of one element of a root collection. */
open class RootSequenceElementResource<T : Any>(val element: T, val parent: ElementContainer) {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(): Any {
        GapResources.assertCanAccess(element)
        return element
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun update(body: String): Any {
        parent.assertUpdateAccess()
        return GapResources.update(element as Entity, body)
    }

    @DELETE
    fun delete() {
        parent.assertUpdateAccess()
        GapResources.assertCanAccess(element)
        if ((element as? Secured)?.canDelete() == false) throw GapResources.refusal(element, jetbrains.youtrack.core.security.Operation.DELETE)
        parent.deleteElement(element)
    }

    @Path("{property}")
    fun subResource(@PathParam("property") name: String): Any = GapResources.subResource(element as Entity, name)
}

/** What an element resource needs from its collection. */
interface ElementContainer {
    fun assertUpdateAccess()
    fun deleteElement(element: Any)
}
