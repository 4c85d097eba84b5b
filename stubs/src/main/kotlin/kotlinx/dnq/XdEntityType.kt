// Stand-in for the host's Kotlin data layer: an entity type, usually the companion of its Xd class.
// Types register themselves so that any entity can be wrapped in the class of its type.
package kotlinx.dnq

import com.jetbrains.teamsys.dnq.database.EntityModel
import jetbrains.exodus.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.query.XdQuery
import java.lang.reflect.Constructor
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.jvm.isAccessible

interface StoreContainer

abstract class XdEntityType<out T : XdEntity>(entityTypeName: String? = null) {
    private val entityClass: Class<*>? = javaClass.enclosingClass

    /** The given name, or the name of the Xd class without its "Xd" prefix. */
    val entityType: String = entityTypeName ?: entityClass!!.simpleName.removePrefix("Xd")

    /** The Xd class's constructor from an entity; null if the type has no class or an abstract one. */
    internal val entityConstructor: Constructor<*>? by lazy {
        entityClass?.takeUnless { Modifier.isAbstract(it.modifiers) }?.getConstructor(Entity::class.java)
    }

    init {
        XdModel.register(this)
    }

    @Suppress("UNCHECKED_CAST")
    open fun wrap(entity: Entity): T = XdModel.wrap(entity) as T

    fun all(): XdQuery<T> = XdQuery(this) { TransientEntityStoreImpl.instance.persistentStore.getAll(entityType) }

    /** Makes a new entity of this type in the current transaction. */
    fun new(init: T.() -> Unit = {}): T = wrap(TransientEntityStoreImpl.instance.requireSession().newEntity(entityType)).apply(init)

    internal fun javaClassOfEntities(): Class<*>? = entityClass
}

abstract class XdNaturalEntityType<out T : XdEntity>(entityType: String? = null, storeContainer: StoreContainer? = null) :
    XdEntityType<T>(entityType)

/** The known entity types and their Xd classes. */
object XdModel {
    private val types = ConcurrentHashMap<String, XdEntityType<*>>()

    fun register(type: XdEntityType<*>) {
        types[type.entityType] = type
        val cls = type.javaClassOfEntities() ?: return
        val superType = generateSequence(cls.superclass) { it.superclass }
            .takeWhile { XdEntity::class.java.isAssignableFrom(it) && it != XdEntity::class.java }
            .mapNotNull { companionOf(it) }
            .firstOrNull()
        if (superType != null) EntityModel.registerSuperType(type.entityType, superType.entityType)
    }

    fun companionOf(cls: Class<*>): XdEntityType<*>? = try {
        cls.getField("Companion").get(null) as? XdEntityType<*>
    } catch (e: NoSuchFieldException) {
        null
    }

    operator fun get(entityType: String): XdEntityType<*>? = types[entityType]

    /** Registers the required (xdLink1) links that the type's Xd class declares. */
    fun registerRequiredLinks(type: XdEntityType<*>) {
        val cls = type.javaClassOfEntities() ?: return
        val placeholder = (type.entityConstructor ?: return).newInstance(
            jetbrains.exodus.entitystore.PersistentEntity(TransientEntityStoreImpl.instance.persistentStore, jetbrains.exodus.entitystore.PersistentEntityId(-1, -1)))
        for (property in cls.kotlin.members.filterIsInstance<kotlin.reflect.KProperty1<Any, *>>()) {
            property.isAccessible = true
            val delegate = try { property.getDelegate(placeholder) } catch (e: Exception) { null }
            if (delegate is XdToOneLink<*, *> && delegate.required) EntityModel.registerRequiredLink(type.entityType, delegate.dbName ?: property.name)
        }
    }

    fun types(): Collection<XdEntityType<*>> = types.values

    /** Wraps the entity in the Xd class of its type, or of the nearest supertype that has one. */
    fun wrap(entity: Entity): XdEntity {
        for (t in EntityModel.lineage(entity.type)) {
            val constructor = types[t]?.entityConstructor ?: continue
            return constructor.newInstance(entity) as XdEntity
        }
        throw IllegalStateException("No Xd class for entity type ${entity.type}")
    }
}

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> Entity.toXd(): T = XdModel.wrap(this) as T
