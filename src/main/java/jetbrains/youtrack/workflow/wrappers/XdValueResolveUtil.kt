/*
 * Extends ValueResolveUtil with a lookup of the property value resolver for a named link type.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.wrappers.ValueResolveUtil

interface XdValueResolveUtil : ValueResolveUtil {
    /**
     * Both the wrapper factory and the project may be null, and the result may be null.
     */
    fun findLinkTypeResolver(iterableWrapperFactory: IterableWrapperFactory?, project: XdProject?, linkName: String): PropertyValueResolver?
}
