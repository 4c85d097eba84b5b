// Stand-in for the host's REST framework: resource entities to JSON and request bodies to
// entities. A body becomes a generated subclass of the entity class whose open getters answer
// the body's values (delegated properties read them through their delegates).
package jetbrains.gap.resource.json

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import jetbrains.exodus.database.TransientEntityStoreImpl
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import org.springframework.cglib.proxy.Enhancer
import org.springframework.cglib.proxy.MethodInterceptor
import java.lang.reflect.Modifier
import java.util.IdentityHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.KType
import kotlin.reflect.KVisibility
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter

object GapJson {
    val mapper = ObjectMapper()
    private val nodes = JsonNodeFactory.instance
    private val skipped = setOf("incoming", "clazz", "entity", "xdEntity", "isAttached")

    /** Entities nested deeper than this are given by id and type only. */
    private const val MAX_DEPTH = 3

    fun parse(body: String, cls: Class<*>): Entity = read(mapper.readTree(body.ifBlank { "{}" }), cls)

    @Suppress("UNCHECKED_CAST")
    fun read(node: JsonNode, declared: Class<*>): Entity {
        val cls = node.get("\$type")?.asText()?.let { type ->
            try {
                Class.forName(declared.packageName + "." + type).takeIf { declared.isAssignableFrom(it) }
            } catch (e: ClassNotFoundException) {
                null
            }
        } ?: declared
        val properties = (cls.kotlin as KClass<Any>).memberProperties.associateBy { it.name }
        val values = LinkedHashMap<String, Any?>()
        for ((name, value) in node.fields()) {
            if (name == "\$type") continue
            val property = properties[name]
            values[name] = if (property == null) plain(value) else convert(value, property.returnType)
        }
        val getters = properties.values.mapNotNull { p -> p.javaGetter?.name?.let { it to p.name } }.toMap()
        val instance = instantiate(cls, values, getters)
        instance.incoming = values
        return instance
    }

    private fun instantiate(cls: Class<*>, values: Map<String, Any?>, getters: Map<String, String>): Entity {
        if (!Modifier.isFinal(cls.modifiers)) {
            val enhancer = Enhancer()
            enhancer.setSuperclass(cls)
            enhancer.setCallback(MethodInterceptor { obj, method, args, proxy ->
                val name = if (args.isEmpty()) getters[method.name] else null
                if (name != null && values.containsKey(name)) values[name] else proxy.invokeSuper(obj, args)
            })
            return enhancer.create() as Entity
        }
        return cls.getDeclaredConstructor().newInstance() as Entity
    }

    private fun convert(value: JsonNode, type: KType): Any? {
        if (value.isNull) return null
        val cls = type.classifier as? KClass<*> ?: return plain(value)
        return when {
            cls.isSubclassOf(Entity::class) -> if (value.isObject) read(value, cls.java) else null
            cls == String::class || cls == CharSequence::class -> value.asText()
            cls == Boolean::class -> value.asBoolean()
            cls == Long::class -> value.asLong()
            cls == Int::class -> value.asInt()
            cls == Double::class -> value.asDouble()
            cls.isSubclassOf(Iterable::class) || cls == Sequence::class -> {
                val elementType = type.arguments.firstOrNull()?.type
                val list = value.map { if (elementType == null) plain(it) else convert(it, elementType) }
                if (cls == Sequence::class) list.asSequence() else if (cls.isSubclassOf(Set::class)) list.toSet() else list
            }
            cls.java.isInterface || java.lang.reflect.Modifier.isAbstract(cls.java.modifiers) -> storedReference(value, cls) ?: plain(value)
            else -> mapper.convertValue(value, cls.java)
        }
    }

    private fun plain(value: JsonNode): Any? = mapper.convertValue(value, Any::class.java)

    /** A body that names a stored entity by id, where the declared type is a database entity interface. */
    private fun storedReference(value: JsonNode, cls: KClass<*>): Any? {
        if (!DatabaseEntity::class.java.isAssignableFrom(cls.java)) return null
        val entity = value.get("id")?.asText()?.let { TransientEntityStoreImpl.instance.persistentStore.getEntity(it) } ?: return null
        return XodusDatabase.wrapStored(entity)?.takeIf { cls.isInstance(it) }
    }

    fun render(value: Any?): JsonNode = render(value, 0, IdentityHashMap())

    private fun render(value: Any?, depth: Int, path: IdentityHashMap<Any, Unit>): JsonNode = when (value) {
        null -> nodes.nullNode()
        is JsonNode -> value
        is String -> nodes.textNode(value)
        is Boolean -> nodes.booleanNode(value)
        is Int -> nodes.numberNode(value)
        is Long -> nodes.numberNode(value)
        is Double -> nodes.numberNode(value)
        is Float -> nodes.numberNode(value)
        is Number -> nodes.numberNode(value.toLong())
        is Enum<*> -> nodes.textNode(value.name)
        is Entity -> renderEntity(value, depth, path)
        is Map<*, *> -> nodes.objectNode().also { o -> value.forEach { (k, v) -> o.set<JsonNode>(k.toString(), render(v, depth + 1, path)) } }
        is Iterable<*> -> nodes.arrayNode().also { a -> value.forEach { a.add(render(it, depth, path)) } }
        is Sequence<*> -> render(value.toList(), depth, path)
        is Array<*> -> render(value.toList(), depth, path)
        is jetbrains.exodus.entitystore.Entity -> nodes.objectNode().put("id", value.toIdString())
        else -> mapper.valueToTree(value)
    }

    private fun renderEntity(entity: Entity, depth: Int, path: IdentityHashMap<Any, Unit>): ObjectNode {
        val node = shallow(entity)
        val cls = entity.clazz
        if (path.containsKey(entity)) return node
        path[entity] = Unit
        try {
            for (property in visibleProperties(cls)) {
                if (property.name == "id") continue
                // A collection left out below its depth is not read at all (reading may do work, e.g. a rule's check).
                if (depth >= MAX_DEPTH - 1 && isCollection(property)) continue
                val value = try {
                    property.getter.call(entity)
                } catch (e: Throwable) {
                    continue // a property that can't be read for this entity is left out
                }
                val nested = value is Entity || value is Iterable<*> || value is Sequence<*> || value is Array<*> || value is Map<*, *>
                if (nested && depth >= MAX_DEPTH - 1) {
                    if (value is Entity) node.set<JsonNode>(property.name, shallow(value))
                    continue
                }
                node.set<JsonNode>(property.name, render(value, depth + 1, path))
            }
        } finally {
            path.remove(entity)
        }
        return node
    }

    private fun isCollection(property: KProperty1<Any, *>): Boolean {
        val cls = property.returnType.classifier as? KClass<*> ?: return false
        return cls.isSubclassOf(Iterable::class) || cls == Sequence::class || cls.java.isArray || cls.isSubclassOf(Map::class)
    }

    private fun shallow(entity: Entity): ObjectNode =
        nodes.objectNode().also { n -> idOf(entity)?.let { n.put("id", it) }; n.put("\$type", entity.clazz.simpleName) }

    private fun idOf(entity: Entity): String? = try {
        entity.id
    } catch (e: Throwable) {
        null
    }

    private val propertiesCache = java.util.concurrent.ConcurrentHashMap<Class<*>, List<KProperty1<Any, *>>>()

    @Suppress("UNCHECKED_CAST")
    private fun visibleProperties(cls: Class<*>): List<KProperty1<Any, *>> = propertiesCache.getOrPut(cls) {
        val ignoredParameters = cls.kotlin.primaryConstructor?.parameters
            ?.filter { it.findAnnotation<JsonIgnore>() != null }?.mapNotNull { it.name }?.toSet() ?: emptySet()
        (cls.kotlin as KClass<Any>).memberProperties.filter { p ->
            p.visibility == KVisibility.PUBLIC && p.name !in skipped && p.name !in ignoredParameters &&
                p.findAnnotation<JsonIgnore>() == null && p.getter.findAnnotation<JsonIgnore>() == null &&
                p.javaField?.getAnnotation(JsonIgnore::class.java) == null &&
                p.javaGetter?.getAnnotation(JsonIgnore::class.java) == null
        }.sortedBy { it.name }
    }
}
