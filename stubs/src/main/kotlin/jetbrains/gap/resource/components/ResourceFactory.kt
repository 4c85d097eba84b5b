// Stand-in for the host's REST framework: factories of the sub-resources of entity properties.
package jetbrains.gap.resource.components

import jetbrains.gap.resource.metadata.MetaData
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

interface ResourceFactory<P, V> {
    fun getSubResourceForEntity(parent: P, property: KMutableProperty1<P, V>, meta: MetaData<P, V>): Any
}

interface ReadOnlyResourceFactory<P, V> {
    fun getSubResourceForEntity(parent: P, property: KProperty1<P, V>, filter: ((P, Any?) -> Boolean)?): Any?
}
