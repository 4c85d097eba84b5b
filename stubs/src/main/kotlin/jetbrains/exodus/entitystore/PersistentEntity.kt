// Stand-in for the host's data store: a reference to a stored entity by its id.
package jetbrains.exodus.entitystore

import java.io.File
import java.io.InputStream

class PersistentEntity(private val store: PersistentEntityStoreImpl, private val entityId: PersistentEntityId) : Entity {
    private val target: Entity get() = store.getEntity(entityId) ?: throw IllegalStateException("Entity $entityId is deleted")

    override fun getStore(): EntityStore = store
    override fun getId(): EntityId = entityId
    override fun toIdString() = entityId.toString()
    override fun getType(): String = store.getTypeName(entityId.typeId) ?: target.type
    override fun getPropertyNames(): List<String> = target.propertyNames
    override fun getProperty(name: String): Comparable<*>? = target.getProperty(name)
    override fun setProperty(name: String, value: Comparable<*>?) = target.setProperty(name, value)
    override fun deleteProperty(name: String) = target.deleteProperty(name)
    override fun getBlob(name: String): InputStream? = target.getBlob(name)
    override fun getBlobString(name: String): String? = target.getBlobString(name)
    override fun setBlob(name: String, blob: InputStream) = target.setBlob(name, blob)
    override fun setBlob(name: String, file: File) = target.setBlob(name, file)
    override fun setBlobString(name: String, value: String) = target.setBlobString(name, value)
    override fun deleteBlob(name: String) = target.deleteBlob(name)
    override fun getLinkNames(): List<String> = target.linkNames
    override fun getLink(name: String): Entity? = target.getLink(name)
    override fun setLink(name: String, t: Entity?) = target.setLink(name, t)
    override fun addLink(name: String, t: Entity) = target.addLink(name, t)
    override fun getLinks(name: String): EntityIterable = target.getLinks(name)
    override fun deleteLink(name: String, t: Entity) = target.deleteLink(name, t)
    override fun deleteLinks(name: String) = target.deleteLinks(name)
    override fun delete() = target.delete()
    /**
     * Any Entity with the same id counts as equal here; Xodus's PersistentEntity equals only
     * another PersistentEntity of the same store.
     */
    override fun equals(other: Any?) = other is Entity && other.id == entityId
    override fun hashCode() = entityId.hashCode()
    override fun toString() = "${type}[$entityId]"
}
