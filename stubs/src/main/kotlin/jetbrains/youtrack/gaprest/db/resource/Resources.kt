// Stand-in for the host's REST layer: collections of database entities served as resources.
package jetbrains.youtrack.gaprest.db.resource

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.SecurityFilter
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.GapResources
import jetbrains.gap.resource.components.impl.entity.ElementContainer
import jetbrains.gap.resource.components.impl.entity.RootSequenceElementResource
import jetbrains.gap.resource.json.GapJson
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.rootSecurityFilter
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.ChildMetaData
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import kotlin.reflect.KMutableProperty1

/** Which store entities (by persistent class) a root resource serves, as which resource class. */
class TypeMapping(mapping: Pair<Class<*>, Class<out DatabaseEntity>>) {
    val entityType: String = DnqUtils.getEntityType(mapping.first)
    val resourceClass: Class<out DatabaseEntity> = mapping.second

    fun wrap(entity: Entity): DatabaseEntity = XodusDatabase.wrap(resourceClass, entity)
}

open class XodusRootEntitySequenceResource(
    val store: TransientEntityStore,
    mapping: Pair<Class<*>, Class<out DatabaseEntity>>,
    val securityFilter: SecurityFilter = rootSecurityFilter
) : ElementContainer {
    val typeMapping = TypeMapping(mapping)

    open fun assertAccess() {}

    override fun assertUpdateAccess() {}

    open fun getAll(): Sequence<DatabaseEntity> =
        TransientEntityStoreImpl.instance.persistentStore.getAll(typeMapping.entityType).asSequence().map { typeMapping.wrap(it) }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun list(): List<Any?> {
        assertAccess()
        return getAll().filter { securityFilter(it) }.toList()
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun create(body: String): Any {
        assertUpdateAccess()
        val incoming = GapJson.parse(body, typeMapping.resourceClass)
        val element = typeMapping.wrap(TransientEntityStoreImpl.instance.requireSession().newEntity(typeMapping.entityType))
        (element as XdDatabaseEntity).updateFrom(incoming)
        return element
    }

    @Path("{id}")
    open fun getElementById(@PathParam("id") id: String): Any {
        assertAccess()
        val element = getAll().firstOrNull { (it as XdDatabaseEntity).id == id } ?: throw elementNotFound(id)
        if (!securityFilter(element)) throw ForbiddenException("Access denied")
        return getElementResource(element)
    }

    open fun getElementResource(element: DatabaseEntity): Any = RootSequenceElementResource(element, this)

    override fun deleteElement(element: Any) {
        (element as XdDatabaseEntity).entity.delete()
    }

    fun elementNotFound(id: String): NotFoundException = NotFoundException("Entity with id $id not found")
}

abstract class ChildEntitySequenceResourceFactory<P, C>(val targetType: Class<C>) : ResourceFactory<P, Collection<C>>

/** The children of a parent resource entity: list, create (linked to the parent), and each by id. */
open class XodusChildEntitySequenceResource<P, C>(
    val parent: P,
    val property: KMutableProperty1<P, Collection<C>>,
    val meta: MetaData<P, Collection<C>>,
    val targetType: Class<C>
) : ElementContainer {
    private fun children(): Collection<C> = property.get(parent)

    /** Stores a new child from the request body, linked to the parent. */
    @Suppress("UNCHECKED_CAST")
    open fun doCreate(entity: C): C {
        val parentEntity = (parent as XdDatabaseEntity).entity
        val child = XodusDatabase.wrap(targetType, TransientEntityStoreImpl.instance.requireSession().newEntity(XodusDatabase.entityTypeOf(targetType)))
        (meta as? ChildMetaData<*, *>)?.let { (child as XdDatabaseEntity).entity.setLink(it.oppositeField, parentEntity) }
        parentEntity.addLink(property.name, (child as XdDatabaseEntity).entity)
        child.updateFrom(entity as jetbrains.gap.resource.Entity)
        return child as C
    }

    override fun assertUpdateAccess() {
        GapResources.assertCanAccess(parent)
        if ((parent as? Secured)?.canUpdateProperty(property) == false) throw ForbiddenException("Access denied")
    }

    override fun deleteElement(element: Any) {
        (element as XdDatabaseEntity).entity.delete()
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun list(): List<Any?> {
        GapResources.assertCanAccess(parent)
        return GapResources.visible(children().asSequence())
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Suppress("UNCHECKED_CAST")
    fun create(body: String): Any? {
        assertUpdateAccess()
        return doCreate(GapJson.parse(body, targetType) as C)
    }

    @Path("{id}")
    fun element(@PathParam("id") id: String): Any {
        GapResources.assertCanAccess(parent)
        val element = children().firstOrNull { (it as XdDatabaseEntity).id == id } ?: throw NotFoundException("No $id")
        return RootSequenceElementResource(element as Any, this)
    }
}
