// Stand-in for the host's data store: one transaction. It records the state of each entity before
// its first change; flush runs the session listeners and the entity listeners, then makes the
// changes permanent; revert puts the recorded states back.
package jetbrains.exodus.database

import com.jetbrains.teamsys.dnq.database.EntityState
import com.jetbrains.teamsys.dnq.database.ReadonlyTransientEntity
import com.jetbrains.teamsys.dnq.database.TransientEntityImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityAdapter
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.iterate.EntityIterableBase

/**
 * touch records an entity's state before its first change in this transaction, and flush (run by
 * commit) takes the listeners through their phases in a fixed order and then makes the changes
 * permanent. This flush checks no constraints between its before-constraints and after-constraints
 * phases. Xodus DNQ checks required properties and links and uniqueness rules at that point.
 */
class TransientSessionImpl internal constructor(private val store: TransientEntityStoreImpl) : TransientStoreSession {
    private val snapshots = LinkedHashMap<TransientEntityImpl, EntityState>()
    private val createdEntities = LinkedHashSet<TransientEntityImpl>()
    private var opened = true

    override fun getStore(): TransientEntityStore = store
    override fun isOpened() = opened

    internal fun snapshotOf(entity: TransientEntityImpl): EntityState? = snapshots[entity]
    internal fun created(entity: TransientEntityImpl) = entity in createdEntities

    internal fun touch(entity: TransientEntityImpl) {
        check(opened) { "The transaction is over" }
        if (entity !in createdEntities && entity !in snapshots) snapshots[entity] = entity.capture()
    }

    override fun newEntity(entityType: String): TransientEntity {
        check(opened) { "The transaction is over" }
        return store.persistentStore.create(entityType).also { createdEntities.add(it) }
    }

    override fun getSingletonIterable(entity: Entity): EntityIterable = EntityIterableBase { listOf(entity) }

    override fun isRemoved(entity: Entity) = store.resolve(entity).isRemoved

    private fun changes(): Set<TransientEntityChange> {
        val result = LinkedHashSet<TransientEntityChange>()
        for (e in createdEntities) {
            if (!e.isRemoved) result.add(TransientEntityChange(e, EntityChangeType.ADD))
        }
        for ((e, old) in snapshots) {
            if (e.isRemoved && !old.removed) {
                result.add(TransientEntityChange(e, EntityChangeType.REMOVE))
            } else if (!e.isRemoved && e.hasChanges()) {
                result.add(TransientEntityChange(e, EntityChangeType.UPDATE))
            }
        }
        return result
    }

    override fun getTransientChangesTracker(): TransientChangesTracker {
        val changes = changes()
        return object : TransientChangesTracker {
            override fun getChangedEntities(): Set<TransientEntity> = changes.map { it.transientEntity }.toSet()
            override fun getAffectedEntityTypes(): Set<String> = changes.map { it.transientEntity.type }.toSet()
            override fun getChangesDescription(): Set<TransientEntityChange> = changes
        }
    }

    private fun notifyEntityListeners(changes: Set<TransientEntityChange>, call: (EntityAdapter<Entity>, TransientEntityChange) -> Unit) {
        for (change in changes) {
            for (listener in store.entityListenersOf(change.transientEntity.type)) call(listener, change)
        }
    }

    private fun oldOf(e: TransientEntity): TransientEntity {
        val impl = e as TransientEntityImpl
        return ReadonlyTransientEntity(impl, snapshots.getValue(impl))
    }

    override fun flush() {
        check(opened) { "The transaction is over" }
        var changes = changes()
        if (changes.isEmpty()) return
        store.listeners.forEach { it.beforeFlushBeforeConstraints(this, changes) }
        changes = changes()
        notifyEntityListeners(changes) { l, c ->
            when (c.changeType) {
                EntityChangeType.ADD -> l.addedSyncBeforeConstraints(c.transientEntity)
                EntityChangeType.UPDATE -> l.updatedSyncBeforeConstraints(oldOf(c.transientEntity), c.transientEntity)
                EntityChangeType.REMOVE -> l.removedSyncBeforeConstraints(c.transientEntity)
            }
        }
        changes = changes()
        store.listeners.forEach { it.beforeFlushAfterConstraints(this, changes) }
        notifyEntityListeners(changes) { l, c ->
            when (c.changeType) {
                EntityChangeType.ADD -> l.addedSync(c.transientEntity)
                EntityChangeType.UPDATE -> l.updatedSync(oldOf(c.transientEntity), c.transientEntity)
                EntityChangeType.REMOVE -> l.removedSync(c.transientEntity)
            }
        }
        changes = changes()
        val olds = changes.filter { it.changeType == EntityChangeType.UPDATE }.associate { it.transientEntity to oldOf(it.transientEntity) }
        for (e in createdEntities) e.saved = true
        for ((e, _) in snapshots) if (e.isRemoved) store.persistentStore.forget(e)
        for (e in createdEntities) if (e.isRemoved) store.persistentStore.forget(e)
        snapshots.clear()
        createdEntities.clear()
        store.listeners.forEach { it.flushed(this, changes) }
        if (changes.isNotEmpty()) {
            // The async entity listeners run here before flush returns, on the same thread and
            // inside a new nested transaction. Xodus DNQ runs them later on a separate job thread.
            store.transactional(isNew = true) {
                notifyEntityListeners(changes) { l, c ->
                    when (c.changeType) {
                        EntityChangeType.ADD -> l.addedAsync(c.transientEntity)
                        EntityChangeType.UPDATE -> l.updatedAsync(olds.getValue(c.transientEntity), c.transientEntity)
                        EntityChangeType.REMOVE -> l.removedAsync(c.transientEntity)
                    }
                }
            }
        }
    }

    override fun revert() {
        for ((e, state) in snapshots) e.restore(state)
        for (e in createdEntities) {
            e.restore(EntityState(emptyMap(), emptyMap(), emptyMap(), true))
            store.persistentStore.forget(e)
        }
        snapshots.clear()
        createdEntities.clear()
    }

    override fun commit() {
        try {
            flush()
        } catch (e: Throwable) {
            abort()
            throw e
        }
        close()
    }

    override fun abort() {
        revert()
        close()
    }

    private fun close() {
        if (!opened) return
        opened = false
        store.endSession(this)
    }
}
