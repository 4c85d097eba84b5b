// Stand-in for the host's REST layer: resource entities backed by store entities.
package jetbrains.youtrack.gaprest.db

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.QueryEngine
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/** A resource entity that stands for a store entity. */
interface DatabaseEntity

object XodusDatabase {
    private val entityTypes = ConcurrentHashMap<Class<*>, String>()

    /** Declares which store entity type a resource class stands for (its subclasses too). */
    fun register(cls: Class<*>, entityType: String) {
        entityTypes[cls] = entityType
    }

    fun entityTypeOf(cls: Class<*>): String = generateSequence(cls) { it.superclass }.firstNotNullOfOrNull { entityTypes[it] }
        ?: throw IllegalStateException("No entity type for ${cls.name}")

    /** The stored entity as the resource class registered for its type (or nearest supertype), if any. */
    fun wrapStored(entity: Entity): DatabaseEntity? {
        val cls = com.jetbrains.teamsys.dnq.database.EntityModel.lineage(entity.type).firstNotNullOfOrNull { type ->
            entityTypes.entries.firstOrNull { it.value == type }?.key
        } ?: return null
        return wrap(cls, entity) as DatabaseEntity
    }

    fun <T> wrap(type: Class<T>, entity: Entity): T {
        val instance = type.getDeclaredConstructor().newInstance()
        (instance as XdDatabaseEntity).entity = entity as TransientEntity
        return instance
    }

    /** The entity type of a persistent class. */
    fun getName(persistentClass: KClass<*>): String = DnqUtils.getEntityType(persistentClass.java)
}

/** A to-many link of a database entity as a collection of resource entities. */
@JvmDefaultWithoutCompatibility
interface DatabaseEntities<T : DatabaseEntity> : MutableCollection<T> {
    val entityType: KClass<out T>
    val queryEngine: QueryEngine
    val iterable: Iterable<Entity>

    fun wrap(entity: Entity): T = XodusDatabase.wrap(entityType.java, entity)

    override fun iterator(): MutableIterator<T> = iterable.map { wrap(it) }.toMutableList().iterator()
    override val size: Int get() = iterable.count()
    override fun isEmpty(): Boolean = !iterable.iterator().hasNext()
    override fun contains(element: T): Boolean = iterable.contains((element as XdDatabaseEntity).entity)
    override fun containsAll(elements: Collection<T>): Boolean = elements.all { contains(it) }
    override fun add(element: T): Boolean = throw UnsupportedOperationException()
    override fun remove(element: T): Boolean = throw UnsupportedOperationException()
    override fun addAll(elements: Collection<T>): Boolean = elements.map { add(it) }.any { it }
    override fun removeAll(elements: Collection<T>): Boolean = elements.map { remove(it) }.any { it }
    override fun retainAll(elements: Collection<T>): Boolean = removeAll(toList().filter { it !in elements })
    override fun clear() {
        toList().forEach { remove(it) }
    }
}

/** The children of a database entity under a link; the child's opposite link names its parent. */
open class ChildDatabaseEntities<S, T : DatabaseEntity>(val source: S, val field: String, val oppositeField: String?,
                                                       val type: KClass<out T>) : DatabaseEntities<T> {
    private val parent: TransientEntity get() = (source as XdDatabaseEntity).entity
    override val entityType: KClass<out T> get() = type
    override val queryEngine: QueryEngine get() = QueryEngine.getInstance()
    override val iterable: Iterable<Entity> get() = parent.getLinks(this.field)

    open fun wrapTarget(type: KClass<out T>, entity: Entity): T = XodusDatabase.wrap(type.java, entity)

    override fun wrap(entity: Entity): T = wrapTarget(type, entity)

    override fun add(element: T): Boolean {
        val child = (element as XdDatabaseEntity).entity
        if (oppositeField != null) child.setLink(oppositeField, parent)
        return parent.addLink(field, child)
    }

    /** A child taken out of its parent is deleted. */
    override fun remove(element: T): Boolean {
        val child = (element as XdDatabaseEntity).entity
        if (!parent.deleteLink(field, child)) return false
        child.delete()
        return true
    }
}
