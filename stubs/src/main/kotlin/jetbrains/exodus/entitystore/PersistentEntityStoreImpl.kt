// Stand-in for the host's data store: the in-memory storage of all entities; see README, "Stand-ins".
package jetbrains.exodus.entitystore

import com.jetbrains.teamsys.dnq.database.EntityModel
import com.jetbrains.teamsys.dnq.database.TransientEntityImpl
import jetbrains.exodus.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class PersistentEntityStoreImpl(private val location: String) : PersistentEntityStore {
    lateinit var transientStore: TransientEntityStoreImpl
    private val typeIds = ConcurrentHashMap<String, Int>()
    private val typeNames = ConcurrentHashMap<Int, String>()
    private val nextTypeId = AtomicInteger()
    private val localIds = ConcurrentHashMap<Int, AtomicLong>()
    private val entities = ConcurrentHashMap<EntityId, TransientEntityImpl>()
    private val sequence = AtomicLong()

    override fun getLocation() = location

    /**
     * With no session on the thread this returns a transaction that can only build singleton
     * iterables, where Xodus's store returns null.
     */
    override fun getCurrentTransaction(): StoreTransaction =
        transientStore.threadSession ?: StoreTransaction { EntityIterableBase { listOf(it) } }

    fun getTypeId(type: String): Int = typeIds.computeIfAbsent(type) { nextTypeId.getAndIncrement().also { id -> typeNames[id] = type } }

    fun getTypeName(typeId: Int): String? = typeNames[typeId]

    fun create(type: String): TransientEntityImpl {
        val typeId = getTypeId(type)
        val id = PersistentEntityId(typeId, localIds.computeIfAbsent(typeId) { AtomicLong() }.getAndIncrement())
        return TransientEntityImpl(transientStore, type, id, sequence.incrementAndGet()).also { entities[id] = it }
    }

    /** The live entity with this id, or null when there is none or it is deleted. */
    fun getEntity(id: EntityId): TransientEntityImpl? = entities[id]?.takeUnless { it.isRemoved }

    fun getEntity(id: String): TransientEntityImpl? = try {
        getEntity(PersistentEntityId.fromString(id))
    } catch (e: RuntimeException) {
        null
    }

    internal fun forget(entity: TransientEntityImpl) {
        entities.remove(entity.id)
    }

    /** Live entities of the type or its subtypes, in creation order. */
    fun getAll(type: String): List<Entity> =
        entities.values.asSequence().filter { !it.isRemoved && EntityModel.isA(it.type, type) }.sortedBy { it.sequence }.toList()

    fun allEntities(): List<TransientEntityImpl> = entities.values.filter { !it.isRemoved }
}
