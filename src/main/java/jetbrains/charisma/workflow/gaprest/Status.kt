/*
 * Represents a status keyed solely by its required string id; equality and hashing use only that
 * id.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.string_required

import kotlin.Pair

open class Status(id: String? = null) : DelegateProvider<Entity>() {
    override var id: String by string_required()

    init {
        if (id != null) this.id = id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return other is Status && other.id == id
    }

    /**
     * Yields an id-to-status pair, ready for building a lookup map such as mapOf.
     */
    fun entry(): Pair<String, Status> = id to this
}
