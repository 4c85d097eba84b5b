// Stand-in for the host's REST framework: a resource entity, rendered to and read from JSON by
// its Kotlin properties; see README, "Stand-ins".
package jetbrains.gap.resource

import com.fasterxml.jackson.annotation.JsonIgnore
import kotlin.reflect.KProperty1

abstract class Entity {
    /** What a request body carried, by property name; null for entities the server made. */
    @get:JsonIgnore
    var incoming: Map<String, Any?>? = null

    private val values = HashMap<String, Any?>()

    open val id: String get() = values["id"] as? String ?: ""

    /** The entity's own class (a request body is read into a generated subclass). */
    @get:JsonIgnore
    val clazz: Class<*> get() = realClass(javaClass)

    fun provides(property: KProperty1<*, *>): Boolean = incoming?.containsKey(property.name) == true

    open fun updateFrom(that: Entity) {}

    // What Secured asks, allowed unless a subclass says otherwise.
    open fun canAccess(): Boolean = true
    open fun canUpdate(): Boolean = true
    open fun canUpdateProperty(property: KProperty1<*, *>): Boolean = canUpdate()
    open fun canDelete(): Boolean = canUpdate()

    /** Values of properties kept in memory (entities not backed by the store). */
    open fun readValue(name: String): Any? = values[name]

    open fun writeValue(name: String, value: Any?) {
        values[name] = value
    }

    companion object {
        fun realClass(cls: Class<*>): Class<*> = if (cls.name.contains("\$\$")) realClass(cls.superclass) else cls
    }
}

interface Resource<T>

/** An entity whose access rules the resources check (implemented by Entity's open members). */
interface Secured {
    fun canAccess(): Boolean
    fun canUpdate(): Boolean
    fun canUpdateProperty(property: KProperty1<*, *>): Boolean
    fun canDelete(): Boolean
}

/** Decides whether the current user may see an element of a root collection. */
typealias SecurityFilter = (Any) -> Boolean

val rootSecurityFilter: SecurityFilter = { (it as? Secured)?.canAccess() ?: true }

/** The value that the request body carried for the property (the body's getter may be the module's own). */
@Suppress("UNCHECKED_CAST")
fun <V> Entity.incomingValue(property: KProperty1<*, V>): V = incoming!![property.name] as V

fun <T : Entity, V> T.apply(that: Entity, property: kotlin.reflect.KMutableProperty1<T, V>) {
    if (that.provides(property)) property.set(this, that.incomingValue(property))
}

@Suppress("UNCHECKED_CAST")
fun <T : Entity, V> T.apply(that: Entity, property: kotlin.reflect.KMutableProperty1<T, V>, getter: (T) -> V) {
    if (that.provides(property)) property.set(this, getter(that as T))
}

@JvmName("applyTo")
fun <T : Entity, V> apply(target: T, that: Entity, property: kotlin.reflect.KMutableProperty1<T, V>) = target.apply(that, property)

fun <T : Entity, V> T.applyCollection(that: Entity, property: kotlin.reflect.KMutableProperty1<T, Collection<V>>, getter: (T) -> Collection<V>) =
    apply(that, property, getter)
