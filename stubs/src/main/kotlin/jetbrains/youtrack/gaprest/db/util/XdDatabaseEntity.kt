// Stand-in for the host's REST layer: a resource entity that stands for a store entity; its plain
// properties are the store entity's properties of the same names.
package jetbrains.youtrack.gaprest.db.util

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStoreImpl
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.text
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import javax.ws.rs.NotFoundException

abstract class XdDatabaseEntity : DelegateProvider<jetbrains.gap.resource.Entity>(), DatabaseEntity, Secured {
    @get:JsonIgnore
    lateinit var entity: TransientEntity

    /** Whether this stands for a store entity (a request body does not). */
    @get:JsonIgnore
    val isAttached: Boolean get() = this::entity.isInitialized

    @get:JsonIgnore
    open val xdEntity: XdEntity get() = entity.toXd()

    override val id: String get() = if (isAttached) entity.toIdString() else incoming?.get("id") as? String ?: ""

    override fun readValue(name: String): Any? = if (isAttached) entity.getProperty(name) else super.readValue(name)

    override fun writeValue(name: String, value: Any?) {
        if (!isAttached) return super.writeValue(name, value)
        if (value == null) entity.deleteProperty(name) else entity.setProperty(name, value as Comparable<*>)
    }

    /** A text kept as a blob of the store entity. */
    fun doCreateTextWrapper(): PropertyDelegate<Any, String> = text()

    override fun equals(other: Any?) = other is XdDatabaseEntity && isAttached && other.isAttached && other.entity == entity
    override fun hashCode() = if (isAttached) entity.hashCode() else System.identityHashCode(this)
}

/** The stored entity that a request body names by id. */
@Suppress("UNCHECKED_CAST")
fun <T> T.find(): T {
    val body = this as XdDatabaseEntity
    if (body.isAttached) return this
    val stored = TransientEntityStoreImpl.instance.persistentStore.getEntity(body.id)
        ?: throw NotFoundException("No entity ${body.id}")
    return XodusDatabase.wrap(body.clazz, stored) as T
}

/** Stores a request body: updates the entity it names by id, or makes a new one. */
@Suppress("UNCHECKED_CAST")
fun <T> T.save(): T {
    val body = this as XdDatabaseEntity
    if (body.isAttached) return this
    val target = if (body.id.isNotEmpty()) body.find() as XdDatabaseEntity
    else XodusDatabase.wrap(body.clazz, TransientEntityStoreImpl.instance.requireSession().newEntity(XodusDatabase.entityTypeOf(body.clazz))) as XdDatabaseEntity
    target.updateFrom(body)
    return target as T
}
