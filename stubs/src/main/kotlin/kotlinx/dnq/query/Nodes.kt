// Stand-in for the host's Kotlin data layer: conditions on typed properties for query().
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.And
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.Or
import jetbrains.exodus.query.UnaryNot
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlin.reflect.KProperty1

/** Decides on the property as the Xd class reads it, so defaults and db names need no mapping. */
class XdPropertyNode<R : XdEntity, T>(private val property: KProperty1<R, T>, private val test: (T) -> Boolean) : NodeBase() {
    @Suppress("UNCHECKED_CAST")
    override fun matches(entity: Entity): Boolean = test(property.get(XdModel.wrap(entity) as R))

    override fun apply(entityType: String, source: Iterable<Entity>): List<Entity> = source.filter { matches(it) }

    override fun getSimpleName() = "${property.name}?"
}

infix fun <R : XdEntity, T> KProperty1<R, T>.eq(value: T?): NodeBase = XdPropertyNode(this) { it == value }
infix fun <R : XdEntity, T> KProperty1<R, T>.ne(value: T?): NodeBase = XdPropertyNode(this) { it != value }
infix fun NodeBase.and(other: NodeBase): NodeBase = And(this, other)
infix fun NodeBase.or(other: NodeBase): NodeBase = Or(this, other)
fun not(node: NodeBase): NodeBase = UnaryNot(node)
