// Stand-in for the host's data store: the one entity class of the in-memory store. Each change is
// recorded by the thread's transaction (TransientSessionImpl), which keeps the state before it for
// old values, hasChanges and revert.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.EntityStore
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream

/** The state of an entity at one moment: what revert restores and old values read. */
class EntityState(
    val props: Map<String, Comparable<*>>,
    val blobs: Map<String, ByteArray>,
    val links: Map<String, Set<TransientEntityImpl>>,
    val removed: Boolean
)

class TransientEntityImpl(
    private val store: TransientEntityStoreImpl,
    private val entityType: String,
    private val entityId: PersistentEntityId,
    val sequence: Long
) : TransientEntity {
    /**
     * In this stub, properties, blobs and links are held only in these in-memory maps and are lost
     * when the process ends, unlike Xodus, which writes entity data to its log on disk.
     */
    internal val props = LinkedHashMap<String, Comparable<*>>()
    internal val blobs = LinkedHashMap<String, ByteArray>()
    internal val links = LinkedHashMap<String, LinkedHashSet<TransientEntityImpl>>()
    @Volatile
    internal var saved = false
    @Volatile
    internal var removed = false

    internal fun capture() = EntityState(LinkedHashMap(props), LinkedHashMap(blobs),
        links.mapValuesTo(LinkedHashMap()) { LinkedHashSet(it.value) }, removed)

    internal fun restore(state: EntityState) {
        props.clear(); props.putAll(state.props)
        blobs.clear(); blobs.putAll(state.blobs)
        links.clear(); state.links.forEach { (k, v) -> links[k] = LinkedHashSet(v) }
        removed = state.removed
    }

    private fun beforeChange() = store.requireSession().touch(this)

    /** The state before the innermost open transaction that changed this entity, or null. */
    internal fun oldState(): EntityState? = store.oldStateOf(this)

    internal fun isCreatedInOpenTransaction() = store.isCreatedInOpenSession(this)

    override fun getStore(): EntityStore = store.persistentStore
    override fun getId(): EntityId = entityId
    override fun toIdString() = entityId.toString()
    override fun getType() = entityType
    override fun isNew() = !saved
    override fun isSaved() = saved
    override fun isRemoved() = removed
    /**
     * This stub returns the entity itself, unlike DNQ, where a transient entity wraps a separate
     * persistent entity that this call returns.
     */
    override fun getPersistentEntity(): Entity = this

    override fun getPropertyNames(): List<String> = props.keys.toList()
    override fun getProperty(name: String): Comparable<*>? = props[name]

    override fun setProperty(name: String, value: Comparable<*>?): Boolean {
        if (value == null) return deleteProperty(name)
        if (props[name] == value) return false
        beforeChange()
        props[name] = value
        return true
    }

    override fun deleteProperty(name: String): Boolean {
        if (!props.containsKey(name)) return false
        beforeChange()
        props.remove(name)
        return true
    }

    override fun getBlob(name: String): InputStream? = blobs[name]?.let { ByteArrayInputStream(it) }
    override fun getBlobString(name: String): String? = blobs[name]?.toString(Charsets.UTF_8)

    fun getBlobSize(name: String): Long = blobs[name]?.size?.toLong() ?: -1

    override fun setBlob(name: String, blob: InputStream) = setBlobBytes(name, blob.use { it.readBytes() })
    override fun setBlob(name: String, file: File) = setBlobBytes(name, file.readBytes())
    override fun setBlobString(name: String, value: String): Boolean {
        val bytes = value.toByteArray(Charsets.UTF_8)
        if (blobs[name]?.contentEquals(bytes) == true) return false
        setBlobBytes(name, bytes)
        return true
    }

    private fun setBlobBytes(name: String, bytes: ByteArray) {
        beforeChange()
        blobs[name] = bytes
    }

    override fun deleteBlob(name: String): Boolean {
        if (!blobs.containsKey(name)) return false
        beforeChange()
        blobs.remove(name)
        return true
    }

    override fun getLinkNames(): List<String> = links.filterValues { it.isNotEmpty() }.keys.toList()

    override fun getLink(name: String): Entity? = links[name]?.firstOrNull { !it.removed }

    override fun setLink(name: String, target: Entity?): Boolean {
        val t = target?.let { store.resolve(it) }
        val current = links[name]
        if (current != null && current.size == 1 && t != null && current.first() == t) return false
        if ((current == null || current.isEmpty()) && t == null) return false
        beforeChange()
        links[name] = LinkedHashSet<TransientEntityImpl>().also { if (t != null) it.add(t) }
        return true
    }

    override fun addLink(name: String, target: Entity): Boolean {
        val t = store.resolve(target)
        if (links[name]?.contains(t) == true) return false
        beforeChange()
        links.getOrPut(name) { LinkedHashSet() }.add(t)
        return true
    }

    override fun getLinks(name: String): EntityIterable = EntityIterableBase { links[name]?.filter { !it.removed } ?: emptyList() }

    override fun deleteLink(name: String, target: Entity): Boolean {
        val t = store.resolve(target)
        if (links[name]?.contains(t) != true) return false
        beforeChange()
        links[name]!!.remove(t)
        return true
    }

    override fun deleteLinks(name: String) {
        if (links[name].isNullOrEmpty()) return
        beforeChange()
        links.remove(name)
    }

    /** Deletes the entity with the entities it owns and those that require it, and drops every other link to it. */
    override fun delete(): Boolean {
        if (removed) return false
        beforeChange()
        removed = true
        for (link in EntityModel.childLinksOf(entityType)) {
            links[link]?.toList()?.forEach { it.delete() }
        }
        for (other in store.persistentStore.allEntities()) {
            if (other.links.values.none { this in it }) continue
            for ((name, targets) in other.links.entries.toList()) {
                if (this !in targets) continue
                if (EntityModel.isRequiredLink(other.type, name)) other.delete() else other.deleteLink(name, this)
            }
        }
        return true
    }

    override fun hasChanges(): Boolean {
        if (isCreatedInOpenTransaction()) return true
        val old = oldState() ?: return false
        return old.props != props || old.links.keys.union(links.keys).any { linkChanged(old, it) } ||
            old.blobs.keys != blobs.keys || old.blobs.any { (k, v) -> !v.contentEquals(blobs[k]) } || old.removed != removed
    }

    override fun hasChanges(property: String): Boolean {
        if (isCreatedInOpenTransaction()) return props.containsKey(property) || blobs.containsKey(property) || !links[property].isNullOrEmpty()
        val old = oldState() ?: return false
        return old.props[property] != props[property] || linkChanged(old, property) ||
            !(old.blobs[property]?.contentEquals(blobs[property]) ?: (blobs[property] == null))
    }

    override fun hasChangesExcepting(properties: Array<String>): Boolean {
        val names = props.keys + blobs.keys + links.keys + (oldState()?.let { it.props.keys + it.blobs.keys + it.links.keys } ?: emptySet())
        return names.any { it !in properties && hasChanges(it) }
    }

    private fun linkChanged(old: EntityState, name: String) = (old.links[name] ?: emptySet()) != (links[name] ?: emptySet<TransientEntityImpl>())

    /** The value before the open transactions changed it; an entity they made had none. */
    override fun getOldProperty(name: String): Comparable<*>? =
        if (isCreatedInOpenTransaction()) null else (oldState()?.props ?: props)[name]

    fun getOldLinks(name: String): List<Entity> =
        if (isCreatedInOpenTransaction()) emptyList() else ((oldState()?.links ?: links)[name] ?: emptySet()).toList()

    override fun getAddedLinks(name: String): EntityIterable = EntityIterableBase {
        val before = getOldLinks(name)
        (links[name] ?: emptySet()).filter { it !in before }
    }

    override fun getRemovedLinks(name: String): EntityIterable = EntityIterableBase {
        val before = oldState()?.links?.get(name) ?: emptySet()
        before.filter { it !in (links[name] ?: emptySet<TransientEntityImpl>()) }
    }

    override fun equals(other: Any?) = other is Entity && other.id == entityId
    override fun hashCode() = entityId.hashCode()
    override fun toString() = "$entityType[$entityId]"
}
