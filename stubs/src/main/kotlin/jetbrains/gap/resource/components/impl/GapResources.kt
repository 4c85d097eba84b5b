// Stand-in for the host's REST framework: access checks, updates from request bodies and the
// sub-resource of an entity's property, shared by the resource classes.
package jetbrains.gap.resource.components.impl

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.gap.resource.json.GapJson
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.metadata.ReadOnlyDelegate
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.AccessMessages
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

/** A property whose sub-resource comes from a factory. */
interface HasResourceFactory {
    val resourceFactory: Any?
    val metaData: MetaData<*, *>? get() = null
}

object GapResources {
    fun assertCanAccess(value: Any?) {
        if ((value as? Secured)?.canAccess() == false) throw ForbiddenException("Access denied")
    }

    fun visible(values: Sequence<Any?>): List<Any?> = values.filter { (it as? Secured)?.canAccess() ?: true }.toList()

    /** The refusal of an operation on the element, with the reason its persistent class gives, if any. */
    fun refusal(element: Any?, operation: Operation): ForbiddenException {
        val entity = (element as? XdDatabaseEntity)?.takeIf { it.isAttached }?.entity
        val messages = entity?.let { DnqUtils.getPersistentClassInstance<Any>(it, it.type) } as? AccessMessages
        return ForbiddenException(entity?.let { messages?.getAccessMessage(operation, it) } ?: "Access denied")
    }

    /** Applies a request body to the element. */
    fun update(element: Entity, body: String): Entity {
        assertCanAccess(element)
        if ((element as? Secured)?.canUpdate() == false) throw refusal(element, Operation.UPDATE)
        element.updateFrom(GapJson.parse(body, element.clazz))
        return element
    }

    @Suppress("UNCHECKED_CAST")
    fun subResource(parent: Entity, name: String): Any {
        assertCanAccess(parent)
        val property = (parent.clazz.kotlin as KClass<Any>).memberProperties.firstOrNull { it.name == name }
            ?: throw NotFoundException("No $name in ${parent.clazz.simpleName}")
        property.isAccessible = true
        val delegate = try {
            property.getDelegate(parent)
        } catch (e: Exception) {
            null
        }
        val factory = when (delegate) {
            is LinkDelegate<*, *> -> delegate.linkMetaData.factory
            is HasResourceFactory -> delegate.resourceFactory
            is ReadOnlyDelegate<*> -> delegate.factory
            else -> null
        }
        when (factory) {
            is ResourceFactory<*, *> -> return (factory as ResourceFactory<Any, Any?>).getSubResourceForEntity(parent,
                property as KMutableProperty1<Any, Any?>,
                (delegate as? LinkDelegate<*, *>)?.linkMetaData as MetaData<Any, Any?>?
                    ?: (delegate as? HasResourceFactory)?.metaData as MetaData<Any, Any?>? ?: MetaData(name))
            is ReadOnlyResourceFactory<*, *> -> return (factory as ReadOnlyResourceFactory<Any, Any?>)
                .getSubResourceForEntity(parent, property, null) ?: throw NotFoundException()
        }
        return when (val value = property.get(parent)) {
            is Iterable<*>, is Sequence<*> -> ReadOnlySequenceWithSubResources(parent, property as KProperty1<Any, List<Any?>>)
            else -> SingleValueWithSubResources(value)
        }
    }
}
