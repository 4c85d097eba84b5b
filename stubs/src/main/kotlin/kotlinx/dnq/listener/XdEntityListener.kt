// Stand-in for the host's Kotlin data layer: typed entity listeners, called by the store's flush.
package kotlinx.dnq.listener

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityAdapter
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import java.util.concurrent.ConcurrentHashMap

interface XdEntityListener<in T : XdEntity> {
    fun addedSyncBeforeConstraints(added: T) {}
    fun addedSync(added: T) {}
    fun addedAsync(added: T) {}
    fun updatedSyncBeforeConstraints(old: T, current: T) {}
    fun updatedSync(old: T, current: T) {}
    fun updatedAsync(old: T, current: T) {}
    fun removedSyncBeforeConstraints(removed: T) {}
    fun removedSync(removed: T) {}
    fun removedAsync(removed: T) {}
}

@Suppress("UNCHECKED_CAST")
private class XdListenerAdapter<T : XdEntity>(val listener: XdEntityListener<T>) : EntityAdapter<Entity>() {
    private fun xd(e: Entity) = XdModel.wrap(e) as T
    override fun addedSyncBeforeConstraints(added: Entity) = listener.addedSyncBeforeConstraints(xd(added))
    override fun addedSync(added: Entity) = listener.addedSync(xd(added))
    override fun addedAsync(added: Entity) = listener.addedAsync(xd(added))
    override fun updatedSyncBeforeConstraints(old: Entity, current: Entity) = listener.updatedSyncBeforeConstraints(xd(old), xd(current))
    override fun updatedSync(old: Entity, current: Entity) = listener.updatedSync(xd(old), xd(current))
    override fun updatedAsync(old: Entity, current: Entity) = listener.updatedAsync(xd(old), xd(current))
    override fun removedSyncBeforeConstraints(removed: Entity) = listener.removedSyncBeforeConstraints(xd(removed))
    override fun removedSync(removed: Entity) = listener.removedSync(xd(removed))
    override fun removedAsync(removed: Entity) = listener.removedAsync(xd(removed))
}

private val adapters = ConcurrentHashMap<Pair<String, XdEntityListener<*>>, EntityAdapter<Entity>>()

fun <T : XdEntity> XdEntityType<T>.addListener(store: TransientEntityStore, listener: XdEntityListener<T>) {
    val adapter = XdListenerAdapter(listener)
    adapters[entityType to listener] = adapter
    store.addEntityListener(entityType, adapter)
}

fun <T : XdEntity> XdEntityType<T>.removeListener(store: TransientEntityStore, listener: XdEntityListener<T>) {
    adapters.remove(entityType to listener)?.let { store.removeEntityListener(entityType, it) }
}
