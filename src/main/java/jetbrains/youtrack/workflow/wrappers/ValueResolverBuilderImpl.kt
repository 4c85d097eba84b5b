/*
 * Builds a workflow property resolver for a reference (link) property whose behavior can be
 * overridden piece by piece. Callers set any of the optional lambdas and names on the builder,
 * then call buildReferencePropertyValueResolver. Each override that is left unset falls back to a
 * standard ReferencePropertyValueResolver built from the association metadata.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.youtrack.api.workflow.ValueResolverBuilder
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence
import jetbrains.youtrack.scripts.wrappers.ImmutableIterableWrapper
import jetbrains.youtrack.scripts.wrappers.ReferencePropertyValueResolver
import kotlinx.dnq.XdEntity

class ValueResolverBuilderImpl<E : XdEntity> : ValueResolverBuilder<E> {

    /**
     * Each lambda runs with the entity as receiver; leaving one null makes the matching resolver
     * method use the superclass result.
     */
    override var getter: (E.() -> Any?)? = null
    override var addedLinksGetter: (E.() -> Iterable<XdEntity>)? = null
    override var removedLinksGetter: (E.() -> Iterable<XdEntity>)? = null
    override var isChangedDelegate: (E.() -> Boolean?)? = null
    override var typeName: String? = null
    override var propertyName: String? = null
    override var isMutableCollection = false

    fun buildReferencePropertyValueResolver(
            iterableWrapperFactory: IterableWrapperFactory,
            project: Entity,
            associationEndMetaData: AssociationEndMetaData
    ): PropertyValueResolver {
        // The anonymous resolver reads the builder's properties on every call, not once at build
        // time, so assignments made after building still take effect.
        return object : ReferencePropertyValueResolverAdapter<XdEntity, Any>(ReferencePropertyValueResolver(iterableWrapperFactory, project, associationEndMetaData, null)) {
            override fun getTypeName(): String = this@ValueResolverBuilderImpl.typeName ?: super.getTypeName()
            override fun getPropertyName(): String = this@ValueResolverBuilderImpl.propertyName ?: super.getPropertyName()

            override fun get(xdEntity: XdEntity): Any? {
                val entityGetter = getter ?: return super.get(xdEntity)
                // The cast to E is unchecked because E is erased, so no type check happens at this
                // line.
                val value = entityGetter(xdEntity as E)
                // Only Iterable results are wrapped; scalar values and null are returned
                // unchanged.
                return if (value is Iterable<*>) {
                    if (isMutableCollection) {
                        // mutable collections get the scripting context's tracked wrapper
                        wrapMutableIterable(xdEntity, value)
                    } else wrapImmutableIterable(value)
                } else value
            }

            override fun getAddedLinks(xdEntity: XdEntity): WorkflowSequence {
                // Each XdEntity is unwrapped to its underlying Entity before being put in an
                // immutable wrapper that belongs to this resolver.
                return addedLinksGetter
                        ?.let { ImmutableIterableWrapper(this, it(xdEntity as E).map { it.entity }) }
                        ?: super.getAddedLinks(xdEntity)
            }

            override fun getRemovedLinks(xdEntity: XdEntity): WorkflowSequence {
                return removedLinksGetter
                        ?.let { ImmutableIterableWrapper(this, it(xdEntity as E).map { it.entity }) }
                        ?: super.getRemovedLinks(xdEntity)
            }

            override fun isChanged(xdEntity: XdEntity): Boolean {
                // A delegate returning null also falls back to the superclass, as does a missing
                // delegate.
                return isChangedDelegate?.invoke(xdEntity as E) ?: super.isChanged(xdEntity)
            }
        }
    }

}
