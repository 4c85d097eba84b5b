// Stand-in for the host's workflow API: a builder of a script property for an entity type, filled
// in by plug-ins; see README, "Stand-ins".
package jetbrains.youtrack.api.workflow

import kotlin.reflect.KClass
import kotlinx.dnq.XdEntity

interface ValueResolverBuilder<E : XdEntity> {
    var getter: (E.() -> Any?)?
    var addedLinksGetter: (E.() -> Iterable<XdEntity>)?
    var removedLinksGetter: (E.() -> Iterable<XdEntity>)?
    var isChangedDelegate: (E.() -> Boolean?)?
    var typeName: String?
    var propertyName: String?
    var isMutableCollection: Boolean
}

interface ValueResolverBuilderFactory {
    fun <E : XdEntity> create(entityType: KClass<E>): ValueResolverBuilder<E>
}
