// Stand-in for the host's REST framework: the property delegates of resource entities.
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import kotlin.reflect.KProperty

/** A plain value; database entities keep it as a property of their store entity (or a blob for text). */
open class ValueDelegate<T, V>(private val default: V?, private val blob: Boolean = false) : PropertyDelegate<T, V>(PropertyMeta()) {
    override fun read(entity: Entity, name: String): Any? {
        val value = if (blob && entity is XdDatabaseEntity && entity.isAttached) entity.entity.getBlobString(name) else entity.readValue(name)
        return value ?: default
    }

    override fun write(entity: Entity, name: String, value: Any?) {
        if (blob && entity is XdDatabaseEntity && entity.isAttached) {
            if (value == null) entity.entity.deleteBlob(name) else entity.entity.setBlobString(name, value as String)
        } else {
            entity.writeValue(name, value)
        }
    }
}

fun boolean(): PropertyDelegate<Any, Boolean> = ValueDelegate(false)
fun long(): PropertyDelegate<Any, Long> = ValueDelegate(0L)
fun string(): PropertyDelegate<Any, String> = ValueDelegate(null)
fun string_required(): PropertyDelegate<Any, String> = ValueDelegate(null)
fun text(): PropertyDelegate<Any, String> = ValueDelegate(null, blob = true)
fun simple(): PropertyMeta = PropertyMeta()

fun <T, V> delegate(factory: () -> PropertyDelegate<T, V>): PropertyDelegate<T, V> = factory()
fun <T, V> nullableDelegate(): PropertyDelegate<T, V?> = PropertyDelegate()

@Suppress("UNCHECKED_CAST")
fun <T, V> nullableDelegate(factory: () -> PropertyDelegate<T, V>): PropertyDelegate<T, V?> = factory() as PropertyDelegate<T, V?>

/** The metadata of a property served by its own resource factory. */
class LinkMetaData<T, V>(name: String, val factory: ResourceFactory<T, V>) : MetaData<T, V>(name)

/** A property whose sub-resource comes from its link metadata's factory. */
open class LinkDelegate<T, V>(val linkMetaData: LinkMetaData<T, V>) : PropertyDelegate<T, V>() {
    override fun getValue(thisRef: T, property: KProperty<*>): V? = super.getValue(thisRef, property)
    override fun setValue(thisRef: T, property: KProperty<*>, value: V?) = super.setValue(thisRef, property, value)
}

/** A computed property; a request body's value, if any, comes first. */
class ReadOnlyDelegate<V>(var factory: Any?, private val getter: () -> V) {
    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Any, property: KProperty<*>): V {
        val incoming = (thisRef as Entity).incoming
        return if (incoming != null) incoming[property.name] as V else getter()
    }

    fun resource(factory: Any): ReadOnlyDelegate<V> = also { it.factory = factory }
}

fun <V> readOnlyDelegate(getter: () -> V): ReadOnlyDelegate<V> = ReadOnlyDelegate(null, getter)

fun <T, V> readOnlyDelegate(factory: ReadOnlyResourceFactory<T, V>, getter: () -> V): ReadOnlyDelegate<V> = ReadOnlyDelegate(factory, getter)

open class DelegateProvider<T> : Entity()
