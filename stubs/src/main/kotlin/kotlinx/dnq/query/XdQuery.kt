// Stand-in for the host's Kotlin data layer: queries over typed entities, evaluated in memory each
// time they are read; see README, "Stand-ins".
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.full.companionObjectInstance

open class XdQuery<out T : XdEntity>(val entityType: XdEntityType<T>, private val source: () -> List<Entity>) {
    val entityIterable: EntityIterable get() = EntityIterableBase { entities() }

    fun entities(): List<Entity> = source()

    @Suppress("UNCHECKED_CAST")
    internal fun items(): List<T> = entities().map { XdModel.wrap(it) as T }
}

/** The to-many side of a link; changes go straight to the entity. */
class XdMutableQuery<T : XdEntity>(entityType: XdEntityType<T>, private val owner: Entity, private val link: String) :
    XdQuery<T>(entityType, { owner.getLinks(link).toList() }) {
    // This stub calls addLink on the owner only. Xodus-DNQ goes through the link's association
    // semantics, which also update the opposite end when the link declares one.
    fun add(value: T) {
        owner.addLink(link, value.entity)
    }

    fun addAll(values: Iterable<T>) = values.forEach { add(it) }
    fun addAll(values: Sequence<T>) = values.forEach { add(it) }

    fun remove(value: T) {
        owner.deleteLink(link, value.entity)
    }

    fun removeAll(values: Iterable<T>) = values.forEach { remove(it) }

    fun clear() {
        owner.deleteLinks(link)
    }
}

fun <T : XdEntity> Iterable<Entity>?.asQuery(entityType: XdEntityType<T>): XdQuery<T> {
    val source = this
    return XdQuery(entityType) { source?.toList() ?: emptyList() }
}

fun <T : XdEntity> XdEntityType<T>.emptyQuery(): XdQuery<T> = XdQuery(this) { emptyList() }

fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = Iterable { items().iterator() }
fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = Sequence { items().iterator() }
fun <T : XdEntity> XdQuery<T>.toList(): List<T> = items()
operator fun <T : XdEntity> XdQuery<T>.iterator(): Iterator<T> = items().iterator()
fun <T : XdEntity> XdQuery<T>.first(): T = items().first()
fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = items().firstOrNull()
fun <T : XdEntity> XdQuery<T>.firstOrNull(node: NodeBase): T? = query(node).firstOrNull()
fun <T : XdEntity> XdQuery<T>.size(): Int = entities().size
val XdQuery<*>.isEmpty: Boolean get() = entities().isEmpty()
val XdQuery<*>.isNotEmpty: Boolean get() = entities().isNotEmpty()
fun <T : XdEntity> XdQuery<T>.any(): Boolean = entities().isNotEmpty()
fun <T : XdEntity> XdQuery<T>.any(node: NodeBase): Boolean = query(node).any()
fun <T : XdEntity> XdQuery<T>.none(): Boolean = entities().isEmpty()
operator fun <T : XdEntity> XdQuery<T>.contains(entity: @UnsafeVariance T?): Boolean = entity != null && entity.entity in entities()

fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> =
    XdQuery(entityType) { node.apply(entityType.entityType, entities()) }

fun <T : XdEntity> XdEntityType<T>.query(node: NodeBase): XdQuery<T> = all().query(node)

/**
 * Xodus-DNQ runs the clause once against a proxy entity to build a search tree for the store. This
 * stub instead calls the clause on every wrapped entity, so any Kotlin code inside it runs here.
 */
fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> Boolean): XdQuery<T> =
    XdQuery(entityType) { items().filter { FilteringContext.clause(it) }.map { it.entity } }

fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> Boolean): XdQuery<T> = all().filter(clause)

fun <T : XdEntity> XdQuery<T>.union(other: XdQuery<T>): XdQuery<T> =
    XdQuery(entityType) { (entities() + other.entities()).distinct() }

fun <T : XdEntity> XdQuery<T>.distinct(): XdQuery<T> = XdQuery(entityType) { entities().distinct() }

fun <T : XdEntity, V : Comparable<*>?> XdQuery<T>.sortedBy(property: KProperty1<T, V>, asc: Boolean = true): XdQuery<T> =
    XdQuery(entityType) {
        @Suppress("UNCHECKED_CAST")
        val order = compareBy<T, Comparable<Any>?>(nullsLast()) { property.get(it) as Comparable<Any>? }
        items().sortedWith(if (asc) order else order.reversed()).map { it.entity }
    }

/** The distinct entities under the to-one link of each entity. */
fun <S : XdEntity, T : XdEntity?> XdQuery<S>.mapDistinct(property: KProperty1<S, T>): XdQuery<T & Any> {
    @Suppress("UNCHECKED_CAST")
    val targetType = ((property.returnType.classifier as KClass<*>).companionObjectInstance as XdEntityType<T & Any>)
    return XdQuery(targetType) { items().mapNotNull { property.get(it)?.entity }.distinct() }
}

/** Conditions inside filter {}, decided on each entity in memory. */
object FilteringContext {
    infix fun <V> V?.eq(value: V?): Boolean = this == value
    infix fun <V> V?.ne(value: V?): Boolean = this != value
    infix fun Boolean.and(other: Boolean): Boolean = this && other
    infix fun Boolean.or(other: Boolean): Boolean = this || other
    fun String?.startsWith(prefix: String): Boolean = this?.startsWith(prefix, ignoreCase = false) ?: false
}
