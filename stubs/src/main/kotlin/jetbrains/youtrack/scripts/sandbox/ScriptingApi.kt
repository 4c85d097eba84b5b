// Stand-in for the host's scripting sandbox: finds the @ApiMethod functions of the plug-in (Kotlin
// extension functions and getters) and calls them for scripts: those of an Xd class's companion
// are members of the entity type's script object (entities.Issue.onChange), those of an Xd class
// are methods of its entities; see README, "Stand-ins".
package jetbrains.youtrack.scripts.sandbox

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.annotations.ApiDoc
import jetbrains.youtrack.api.workflow.annotations.ApiDocReturns
import jetbrains.youtrack.api.workflow.annotations.ApiJsIgnore
import jetbrains.youtrack.api.workflow.annotations.ApiMethod
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import com.jetbrains.teamsys.dnq.database.EntityModel
import org.mozilla.javascript.Context
import org.springframework.core.io.support.PathMatchingResourcePatternResolver
import org.springframework.core.type.classreading.CachingMetadataReaderFactory
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import kotlin.reflect.jvm.kotlinFunction

/** One published function or getter; the receiver is its first parameter. */
class ApiMember(val method: Method) {
    val receiverType: Class<*> = method.parameterTypes[0]

    /** A Kotlin property getter (kotlin-reflect knows no function for it). */
    val isGetter: Boolean = method.parameterCount == 1 && method.kotlinFunction == null &&
        (method.name.startsWith("get") || method.name.startsWith("is"))

    val name: String = if (isGetter && method.name.startsWith("get")) method.name.removePrefix("get").replaceFirstChar { it.lowercase() } else method.name

    val isStatic: Boolean get() = receiverType.simpleName == "Companion" && receiverType.enclosingClass != null

    val isJsIgnored: Boolean get() = method.isAnnotationPresent(ApiJsIgnore::class.java)

    val doc: String? get() = method.getAnnotation(ApiDoc::class.java)?.value

    val docReturns: String? get() = method.getAnnotation(ApiDocReturns::class.java)?.value

    val parameterNames: List<String>
        get() = method.kotlinFunction?.parameters?.drop(1)?.map { it.name ?: "arg${it.index}" }
            ?: (1 until method.parameterCount).map { "arg$it" }

    /** Calls with script arguments, converted to the parameter types; Java exceptions are thrown unwrapped. */
    fun call(receiver: Any?, args: Array<out Any?>): Any? {
        val types = method.parameterTypes
        val javaArgs = arrayOfNulls<Any>(types.size)
        javaArgs[0] = receiver
        for (i in 1 until types.size) {
            val a = if (i - 1 < args.size) args[i - 1] else null
            javaArgs[i] = if (a == null || a === org.mozilla.javascript.Undefined.instance) null else Context.jsToJava(a, types[i])
        }
        try {
            return method.invoke(null, *javaArgs)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }
}

object ScriptingApi {
    /** The packages of the plug-in that are searched for published functions. */
    @Volatile
    var basePackages: List<String> = listOf("jetbrains.youtrack.workflow", "jetbrains.charisma.workflow")

    private val members: List<ApiMember> by lazy { scan() }

    private fun scan(): List<ApiMember> {
        val resolver = PathMatchingResourcePatternResolver(ScriptingApi::class.java.classLoader)
        val readers = CachingMetadataReaderFactory(resolver)
        val result = ArrayList<ApiMember>()
        for (pkg in basePackages) {
            for (resource in resolver.getResources("classpath*:" + pkg.replace('.', '/') + "/**/*.class")) {
                val meta = readers.getMetadataReader(resource)
                if (!meta.annotationMetadata.hasAnnotatedMethods(ApiMethod::class.java.name)) continue
                val cls = Class.forName(meta.classMetadata.className, false, ScriptingApi::class.java.classLoader)
                cls.declaredMethods
                    .filter { Modifier.isStatic(it.modifiers) && Modifier.isPublic(it.modifiers) && it.parameterCount >= 1 }
                    .filter { it.isAnnotationPresent(ApiMethod::class.java) }
                    .mapTo(result) { ApiMember(it) }
            }
        }
        return result
    }

    fun all(): List<ApiMember> = members

    /** The entity type (or name) of the script object a static member belongs to: XdIssue.Companion gives "Issue". */
    fun objectName(receiverType: Class<*>): String {
        val owner = receiverType.enclosingClass ?: receiverType
        val companion = XdModel.companionOf(owner)
        return companion?.entityType ?: owner.simpleName.removePrefix("Xd")
    }

    /** The companion instance the static members of a script object are called on. */
    fun companionInstance(receiverType: Class<*>): Any? =
        receiverType.enclosingClass?.let { owner -> runCatching { owner.getField("Companion").get(null) }.getOrNull() }

    /** The members of the script object of an entity type (entities.X). */
    fun staticMembers(objectName: String): List<ApiMember> = members.filter { it.isStatic && objectName(it.receiverType) == objectName }

    /** Names of the script objects that have published members. */
    fun objectNames(): Set<String> = members.filter { it.isStatic }.map { objectName(it.receiverType) }.toSortedSet()

    /** The methods of entities of the type, from the Xd classes of the type and its supertypes. */
    fun instanceMethods(entityType: String): Map<String, ApiMember> {
        val lineage = EntityModel.lineage(entityType)
        val result = LinkedHashMap<String, ApiMember>()
        members.filter { !it.isStatic && XdEntity::class.java.isAssignableFrom(it.receiverType) }.forEach { m ->
            val type = (XdModel.companionOf(m.receiverType) as? XdEntityType<*>)?.entityType
            if (type != null && type in lineage) result.putIfAbsent(m.name, m)
        }
        return result
    }

    /** Calls a method of an entity: the receiver is the entity as its Xd class. */
    fun invoke(entity: Entity, member: ApiMember, args: Array<out Any?>): Any? = member.call(XdModel.wrap(entity), args)
}
