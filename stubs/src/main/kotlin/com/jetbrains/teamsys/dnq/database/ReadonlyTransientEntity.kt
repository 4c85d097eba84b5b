// Stand-in for the host's data store: an entity as it was before the current transaction, handed
// to update listeners as "old"; asking it about changes asks the live entity.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.EntityStore
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream

class ReadonlyTransientEntity(val current: TransientEntityImpl, private val state: EntityState) : TransientEntity {
    override fun getStore(): EntityStore = current.getStore()
    override fun getId(): EntityId = current.id
    override fun toIdString() = current.toIdString()
    override fun getType() = current.type
    override fun isNew() = current.isNew
    override fun isSaved() = current.isSaved
    override fun isRemoved() = state.removed
    override fun getPersistentEntity(): Entity = current
    override fun getPropertyNames() = state.props.keys.toList()
    override fun getProperty(name: String): Comparable<*>? = state.props[name]
    override fun getBlob(name: String): InputStream? = state.blobs[name]?.let { ByteArrayInputStream(it) }
    override fun getBlobString(name: String) = state.blobs[name]?.toString(Charsets.UTF_8)
    override fun getLinkNames() = state.links.filterValues { it.isNotEmpty() }.keys.toList()
    override fun getLink(name: String): Entity? = state.links[name]?.firstOrNull()
    override fun getLinks(name: String): EntityIterable = EntityIterableBase { state.links[name]?.toList() ?: emptyList() }
    override fun hasChanges() = current.hasChanges()
    override fun hasChanges(property: String) = current.hasChanges(property)
    override fun hasChangesExcepting(properties: Array<String>) = current.hasChangesExcepting(properties)
    override fun getOldProperty(name: String): Comparable<*>? = state.props[name]
    override fun getAddedLinks(name: String) = current.getAddedLinks(name)
    override fun getRemovedLinks(name: String) = current.getRemovedLinks(name)

    private fun readonly(): Nothing = throw UnsupportedOperationException("The old state of $current can't be changed")
    override fun setProperty(name: String, value: Comparable<*>?): Boolean = readonly()
    override fun deleteProperty(name: String): Boolean = readonly()
    override fun setBlob(name: String, blob: InputStream): Unit = readonly()
    override fun setBlob(name: String, file: File): Unit = readonly()
    override fun setBlobString(name: String, value: String): Boolean = readonly()
    override fun deleteBlob(name: String): Boolean = readonly()
    override fun setLink(name: String, target: Entity?): Boolean = readonly()
    override fun addLink(name: String, target: Entity): Boolean = readonly()
    override fun deleteLink(name: String, target: Entity): Boolean = readonly()
    override fun deleteLinks(name: String): Unit = readonly()
    override fun delete(): Boolean = readonly()

    override fun equals(other: Any?) = other is Entity && other.id == id
    override fun hashCode() = id.hashCode()
    override fun toString() = "old $current"
}
