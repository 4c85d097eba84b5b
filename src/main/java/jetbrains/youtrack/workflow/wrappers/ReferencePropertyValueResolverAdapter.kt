/*
 * Lets a typed subclass reuse an untyped association resolver. Each untyped entry point turns the
 * raw `Entity` into its Xd form and calls an open typed overload, which forwards to `delegate` by
 * default. A subclass overrides only the typed methods it needs, as the issue-project factory does
 * with `set`. Metadata, wrapping and access checks go straight to `delegate`.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence
import jetbrains.youtrack.scripts.model.AbstractScriptingContext
import jetbrains.youtrack.scripts.persistent.getScriptingContextHolder
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.scripts.wrappers.ImmutableIterableWrapper
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

/**
 * @param E: the Xd entity type that owns the association
 * @param V: the value type of the association as seen by the typed API; entities are passed as their Xd counterparts
 *
 * Adapts a legacy [PropertyValueResolver] of an association to typed Xd entities, delegating all calls to [delegate].
 *
 * CAUTION: This should NOT be used directly for values not related to associations.
 */
abstract class ReferencePropertyValueResolverAdapter<E : XdEntity, V>(val delegate: PropertyValueResolver) : EntityValueResolver(null, null, null, false, null), PropertyValueResolver {
    /**
     * The nulls passed to `EntityValueResolver` mean nothing, because every metadata call here
     * returns what `delegate` reports.
     */
    override fun getType(): Class<*> = delegate.type

    override fun isPrimitive(): Boolean = delegate.isPrimitive

    override fun getTypeName(): String = delegate.typeName

    override fun getPropertyName(): String = delegate.propertyName

    /**
     * The typed result is turned back into a raw entity before wrapping. For example, an
     * `XdProject` becomes its `entity`, and `delegate.wrap` is called on that. Values that are not
     * Xd entities are wrapped as they are.
     */
    override fun get(entity: Entity): Any? {
        val res = get(xd(entity))
        return wrap((res as? XdEntity)?.entity ?: res)
    }

    /**
     * The cast to `V` is unchecked, so a wrong `V` shows up only where the value is later used.
     */
    open operator fun get(xdEntity: E): V? = delegate.get(xdEntity.entity) as V

    override fun has(entity: Entity): Boolean = has(xd(entity))

    open fun has(xdEntity: E): Boolean = delegate.has(xdEntity.entity)

    override fun getAddedLinks(entity: TransientEntity): WorkflowSequence = getAddedLinks(entity.toXd<E>())

    open fun getAddedLinks(xdEntity: E): WorkflowSequence = delegate.getAddedLinks(xdEntity.entity as TransientEntity)

    /**
     * The script value is unwrapped first. Raw entities are then turned into Xd entities, so a
     * typed override receives, for example, an `XdProject` and not an `Entity`.
     */
    override fun set(entity: Entity, value: Any) {
        val v = unwrap(value)
        @Suppress("UNCHECKED_CAST")
         set(entity.toXd<E>(), (if (v is Entity) v.toXd<XdEntity>() else v) as? V?)
    }

    open operator fun set(xdEntity: E, value: V?) {
        delegate.set(xdEntity.entity, value)
    }

    override fun getOldValue(entity: TransientEntity): V? = getOldValue(entity.toXd<E>())

    open fun getOldValue(xdEntity: E): V? = delegate.getOldValue(xdEntity.entity as TransientEntity) as V

    override fun isChanged(entity: TransientEntity): Boolean = isChanged(entity.toXd<E>())

    open fun isChanged(xdEntity: E): Boolean = delegate.isChanged(xdEntity.entity as TransientEntity)

    override fun getRemovedLinks(entity: TransientEntity): WorkflowSequence = getRemovedLinks(entity.toXd<E>())

    open fun getRemovedLinks(xdEntity: E): WorkflowSequence = delegate.getRemovedLinks(xdEntity.entity as TransientEntity)

    /**
     * The raw entity and user are passed straight on, with no typed overload to override.
     */
    override fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean {
        return delegate.isAccessible(entity, user, write)
    }

    override fun isMultiple(): Boolean = delegate.isMultiple

    override fun resolveProperty(name: String?): PropertyValueResolver? = delegate.resolveProperty(name)

    override fun unwrap(wrappedValue: Any?): Any = delegate.unwrap(wrappedValue)

    override fun wrap(unwrappedValue: Any?): Any = delegate.wrap(unwrappedValue)

    override fun wrapEntity(entity: Entity?): PersistentEntityWrapper = delegate.wrapEntity(entity) as PersistentEntityWrapper

    /**
     * Conversion to `E` relies on the entity type matching `E`.
     */
    private fun xd(entity: Entity): E = entity.toXd()

    /**
     * Xd entities are mapped back to raw entities lazily through a sequence, so the wrapper only
     * ever holds raw entities and other values unchanged.
     */
    protected open fun wrapImmutableIterable(entities: Iterable<*>): ImmutableIterableWrapper {
        return ImmutableIterableWrapper(this, entities.asSequence().map {
            when (it) {
                is XdEntity -> it.entity
                else -> it
            }
        }.asIterable())
    }

    /**
     * Unlike the immutable form, this wrapper is bound to the owning entity `e` through the
     * current scripting context.
     */
    protected fun wrapMutableIterable(e: E, entities: Iterable<*>): WorkflowSequence {
        return scriptingContext.getMutableIterableWrapper(e.entity, this, entities.asSequence().map {
            when (it) {
                is XdEntity -> it.entity
                else -> it
            }
        }.asIterable())
    }

    companion object {
        /**
         * Read from the holder on every access rather than cached, so it follows the context that
         * is current when it is called.
         */
        val scriptingContext: AbstractScriptingContext
            get() = getScriptingContextHolder().get()
    }
}
