// Stand-in for the host's Kotlin data layer: a typed view of an entity; see README, "Stand-ins".
package kotlinx.dnq

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId

abstract class XdEntity(val entity: Entity) {
    val entityId: EntityId get() = entity.id
    val isNew: Boolean get() = (entity as? TransientEntity)?.isNew ?: false
    val isRemoved: Boolean get() = (entity as? TransientEntity)?.isRemoved ?: false

    open fun delete() {
        entity.delete()
    }

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = entity.toString()
}
