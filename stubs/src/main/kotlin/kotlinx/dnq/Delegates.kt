// Stand-in for the host's Kotlin data layer: properties and links of Xd classes, stored on the
// entity under the property's name (or the dbName given); see README, "Stand-ins".
package kotlinx.dnq

import com.jetbrains.teamsys.dnq.database.EntityModel
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.query.XdMutableQuery
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

@Suppress("UNCHECKED_CAST")
class XdPropertyDelegate<R : XdEntity, T>(private val dbName: String?, private val read: (Comparable<*>?) -> T,
                                         private val write: (T) -> Comparable<*>?) : ReadWriteProperty<R, T> {
    override fun getValue(thisRef: R, property: KProperty<*>): T = read(thisRef.entity.getProperty(dbName ?: property.name))
    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        val v = write(value)
        if (v == null) thisRef.entity.deleteProperty(dbName ?: property.name) else thisRef.entity.setProperty(dbName ?: property.name, v)
    }
}

fun <R : XdEntity> xdStringProp(dbName: String? = null, trimmed: Boolean = false): ReadWriteProperty<R, String?> =
    XdPropertyDelegate(dbName, { it as String? }, { if (trimmed) it?.trim() else it })

/**
 * The unique argument is ignored in this stub, unlike Xodus-DNQ, where a unique string property is
 * checked for duplicates among entities of the type when the transaction is flushed.
 */
fun <R : XdEntity> xdRequiredStringProp(unique: Boolean = false, trimmed: Boolean = false, dbName: String? = null): ReadWriteProperty<R, String> =
    XdPropertyDelegate(dbName, { (it as String?) ?: "" }, { if (trimmed) it.trim() else it })

fun <R : XdEntity> xdBooleanProp(dbName: String? = null): ReadWriteProperty<R, Boolean> =
    XdPropertyDelegate(dbName, { (it as Boolean?) ?: false }, { it })

fun <R : XdEntity> xdLongProp(dbName: String? = null): ReadWriteProperty<R, Long> =
    XdPropertyDelegate(dbName, { (it as Long?) ?: 0L }, { it })

fun <R : XdEntity> xdNullableLongProp(dbName: String? = null): ReadWriteProperty<R, Long?> =
    XdPropertyDelegate(dbName, { it as Long? }, { it })

fun <R : XdEntity> xdIntProp(dbName: String? = null): ReadWriteProperty<R, Int> =
    XdPropertyDelegate(dbName, { (it as Int?) ?: 0 }, { it })

fun <R : XdEntity> xdBlobStringProp(dbName: String? = null): ReadWriteProperty<R, String?> = object : ReadWriteProperty<R, String?> {
    override fun getValue(thisRef: R, property: KProperty<*>) = thisRef.entity.getBlobString(dbName ?: property.name)
    override fun setValue(thisRef: R, property: KProperty<*>, value: String?) {
        if (value == null) thisRef.entity.deleteBlob(dbName ?: property.name) else thisRef.entity.setBlobString(dbName ?: property.name, value)
    }
}

@Suppress("UNCHECKED_CAST")
class XdToOneLink<R : XdEntity, T : XdEntity?>(val dbName: String?, val required: Boolean) : ReadWriteProperty<R, T> {
    override fun getValue(thisRef: R, property: KProperty<*>): T {
        val target = thisRef.entity.getLink(dbName ?: property.name)
        if (target == null && required) throw IllegalStateException("${thisRef.entity} has no ${property.name}")
        return target?.let { XdModel.wrap(it) } as T
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        thisRef.entity.setLink(dbName ?: property.name, value?.entity)
    }
}

fun <R : XdEntity, T : XdEntity> xdLink1(entityType: XdEntityType<T>, dbPropertyName: String? = null): ReadWriteProperty<R, T> =
    XdToOneLink(dbPropertyName, true)

fun <R : XdEntity, T : XdEntity> xdLink0_1(entityType: XdEntityType<T>, dbPropertyName: String? = null): ReadWriteProperty<R, T?> =
    XdToOneLink(dbPropertyName, false)

class XdToManyLink<R : XdEntity, T : XdEntity>(private val entityType: XdEntityType<T>, private val dbName: String?) : ReadOnlyProperty<R, XdMutableQuery<T>> {
    override fun getValue(thisRef: R, property: KProperty<*>) = XdMutableQuery(entityType, thisRef.entity, dbName ?: property.name)
}

fun <R : XdEntity, T : XdEntity> xdLink0_N(entityType: XdEntityType<T>, dbPropertyName: String? = null): ReadOnlyProperty<R, XdMutableQuery<T>> =
    XdToManyLink(entityType, dbPropertyName)

/**
 * This stub builds the same link as xdLink0_N and never checks it, unlike Xodus-DNQ, where a 1..N
 * link must hold at least one entity when the transaction is flushed.
 */
fun <R : XdEntity, T : XdEntity> xdLink1_N(entityType: XdEntityType<T>, dbPropertyName: String? = null): ReadOnlyProperty<R, XdMutableQuery<T>> =
    XdToManyLink(entityType, dbPropertyName)

/** The owned children of a parent; the child's parent link (named by the child's property) is kept too. */
class XdChildren<R : XdEntity, T : XdEntity>(private val parentProperty: KProperty1<T, R?>) : ReadOnlyProperty<R, XdMutableQuery<T>> {
    /** The type of the class that declares the parent property. */
    @Suppress("UNCHECKED_CAST")
    private val childType by lazy {
        XdModel.companionOf((parentProperty as kotlin.jvm.internal.CallableReference).owner.let {
            (it as kotlin.jvm.internal.ClassBasedDeclarationContainer).jClass
        }) as XdEntityType<T>
    }

    override fun getValue(thisRef: R, property: KProperty<*>): XdMutableQuery<T> {
        EntityModel.registerChildLink(thisRef.entity.type, property.name)
        return XdMutableQuery(childType, thisRef.entity, property.name)
    }
}

fun <R : XdEntity, T : XdEntity> xdChildren0_N(parentProperty: KProperty1<T, R?>): ReadOnlyProperty<R, XdMutableQuery<T>> = XdChildren(parentProperty)

/** The parent of an owned child; setting it also adds the child to the parent's children link. */
class XdParent<R : XdEntity, P : XdEntity>(private val childrenProperty: KProperty1<P, XdMutableQuery<R>>) : ReadWriteProperty<R, P> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): P = thisRef.entity.getLink(property.name)?.let { XdModel.wrap(it) } as P

    override fun setValue(thisRef: R, property: KProperty<*>, value: P) {
        thisRef.entity.getLink(property.name)?.deleteLink(childrenProperty.name, thisRef.entity)
        EntityModel.registerChildLink(value.entity.type, childrenProperty.name)
        value.entity.addLink(childrenProperty.name, thisRef.entity)
        thisRef.entity.setLink(property.name, value.entity)
    }
}

fun <R : XdEntity, P : XdEntity> xdParent(childrenProperty: KProperty1<P, XdMutableQuery<R>>): ReadWriteProperty<R, P> = XdParent(childrenProperty)

internal fun Entity.xd(): XdEntity = XdModel.wrap(this)
