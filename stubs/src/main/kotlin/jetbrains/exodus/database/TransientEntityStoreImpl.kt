// Stand-in for the host's data store: transactions over the in-memory storage. One lock serialises
// transactions; a thread's nested transactions stack up and each keeps its own changes.
package jetbrains.exodus.database

import com.jetbrains.teamsys.dnq.database.EntityModel
import com.jetbrains.teamsys.dnq.database.EntityState
import com.jetbrains.teamsys.dnq.database.ReadonlyTransientEntity
import com.jetbrains.teamsys.dnq.database.TransientEntityImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityAdapter
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock

/**
 * Only one transaction runs at a time across all threads: beginSession takes one ReentrantLock and
 * endSession releases it, and a thread's nested transactions stack in a thread-local list with the
 * newest on top. This differs from Xodus, where transactions of different threads run
 * concurrently.
 */
class TransientEntityStoreImpl(location: String = "memory") : TransientEntityStore {
    override val persistentStore = PersistentEntityStoreImpl(location).also { it.transientStore = this }
    private val lock = ReentrantLock()
    private val sessions = ThreadLocal.withInitial { ArrayList<TransientSessionImpl>() }
    private val sessionListeners = CopyOnWriteArrayList<TransientStoreSessionListener>()
    private val entityListeners = ConcurrentHashMap<String, CopyOnWriteArrayList<EntityAdapter<Entity>>>()

    companion object {
        @Volatile
        private var current: TransientEntityStoreImpl? = null

        /** The store of this program; made on first use. */
        @JvmStatic
        val instance: TransientEntityStoreImpl
            get() = current ?: synchronized(this) { current ?: TransientEntityStoreImpl().also { current = it } }
    }

    override val threadSession: TransientStoreSession? get() = sessions.get().lastOrNull()

    fun requireSession(): TransientSessionImpl = sessions.get().lastOrNull()
        ?: throw IllegalStateException("Entities can be changed only inside a transaction")

    override fun beginSession(): TransientStoreSession {
        lock.lock()
        return TransientSessionImpl(this).also { sessions.get().add(it) }
    }

    internal fun endSession(session: TransientSessionImpl) {
        val stack = sessions.get()
        check(stack.lastOrNull() === session) { "Transactions must end in the order they began" }
        stack.removeAt(stack.size - 1)
        lock.unlock()
    }

    /**
     * The readonly and queryCancellingPolicy arguments are ignored here, so a readonly block can
     * still change entities. In Xodus, a read-only transaction rejects changes.
     */
    override fun <T> transactional(readonly: Boolean, queryCancellingPolicy: Any?, isNew: Boolean, block: (TransientStoreSession) -> T): T {
        val existing = threadSession
        if (existing != null && !isNew) return block(existing)
        val session = beginSession()
        try {
            val result = block(session)
            if (session.isOpened) session.commit()
            return result
        } finally {
            if (session.isOpened) session.abort()
        }
    }

    internal fun oldStateOf(entity: TransientEntityImpl): EntityState? =
        sessions.get().asReversed().firstNotNullOfOrNull { it.snapshotOf(entity) }

    internal fun isCreatedInOpenSession(entity: TransientEntityImpl) = sessions.get().any { it.created(entity) }

    /** The live entity behind any entity reference. */
    fun resolve(entity: Entity): TransientEntityImpl = when (entity) {
        is TransientEntityImpl -> entity
        is ReadonlyTransientEntity -> entity.current
        else -> persistentStore.getEntity(entity.id) ?: throw IllegalStateException("Entity ${entity.id} is deleted")
    }

    fun getAll(type: String): EntityIterable = EntityIterableBase { persistentStore.getAll(type) }

    override fun addListener(listener: TransientStoreSessionListener) {
        sessionListeners.add(listener)
    }

    override fun removeListener(listener: TransientStoreSessionListener) {
        sessionListeners.remove(listener)
    }

    internal val listeners: List<TransientStoreSessionListener> get() = sessionListeners

    @Suppress("UNCHECKED_CAST")
    override fun addEntityListener(entityType: String, listener: EntityAdapter<out Entity>) {
        entityListeners.getOrPut(entityType) { CopyOnWriteArrayList() }.add(listener as EntityAdapter<Entity>)
    }

    override fun removeEntityListener(entityType: String, listener: EntityAdapter<out Entity>) {
        entityListeners[entityType]?.remove(listener)
    }

    /** Listeners of the type and of its supertypes. */
    internal fun entityListenersOf(type: String): List<EntityAdapter<Entity>> =
        EntityModel.lineage(type).flatMap { entityListeners[it] ?: emptyList<EntityAdapter<Entity>>() }

    override fun deleteEntityTypeRefactoring(entityTypeName: String) {
        transactional { persistentStore.getAll(entityTypeName).filter { it.type == entityTypeName }.forEach { it.delete() } }
    }
}
