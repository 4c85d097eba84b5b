/*
 * Gives out a fresh `ValueResolverBuilderImpl` on each call.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.youtrack.api.workflow.ValueResolverBuilder
import jetbrains.youtrack.api.workflow.ValueResolverBuilderFactory
import kotlin.reflect.KClass
import kotlinx.dnq.XdEntity
import org.springframework.stereotype.Service

/** Default implementation of ValueResolverBuilderFactory */
@Service("valueResolverBuilderFactory")
class ValueResolverBuilderFactoryImpl : ValueResolverBuilderFactory {
    /**
     * `entityType` only fixes the type parameter `E`; its value is not read.
     */
    override fun <E : XdEntity> create(entityType: KClass<E>): ValueResolverBuilder<E> {
        return ValueResolverBuilderImpl<E>()
    }
}
