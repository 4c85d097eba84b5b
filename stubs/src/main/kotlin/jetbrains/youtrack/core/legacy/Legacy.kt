// Stand-in for the host's bridge between the old and the Kotlin data layers: entity types bound to
// a legacy persistent class, and flush/revert of the thread's transaction; see README, "Stand-ins".
package jetbrains.youtrack.core.legacy

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.exodus.database.TransientEntityStoreImpl
import kotlinx.dnq.StoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import java.lang.reflect.ParameterizedType

/**
 * The companion of an Xd class whose entity type also has a legacy persistent class P. The type is
 * named after the Xd class; an instance of P is made and run(), so that it registers itself.
 */
abstract class XdLegacyEntityType<P : BasePersistentClassImpl, out T : XdEntity>(entityType: String? = null) :
    XdNaturalEntityType<T>(entityType, LegacyStoreContainer) {

    init {
        val superType = generateSequence(javaClass.genericSuperclass) { (it as? Class<*>)?.genericSuperclass }
            .filterIsInstance<ParameterizedType>()
            .firstOrNull { it.rawType == XdLegacyEntityType::class.java }
        @Suppress("UNCHECKED_CAST")
        val persistentClass = superType?.actualTypeArguments?.get(0) as? Class<out BasePersistentClassImpl>
        if (persistentClass != null) {
            try {
                persistentClass.getDeclaredConstructor().newInstance().run()
            } catch (e: ReflectiveOperationException) {
                throw IllegalStateException("Can't create the persistent class of $entityType", e)
            }
        }
    }
}

/** The store container of the legacy entity types: the one store of this program. */
object LegacyStoreContainer : StoreContainer {
    val store get() = TransientEntityStoreImpl.instance
}

/** Flushes the thread's transaction: runs its listeners and keeps its changes. */
fun flush() {
    TransientEntityStoreImpl.instance.requireSession().flush()
}

/** Undoes the changes the thread's transaction made since its last flush. */
fun revert() {
    TransientEntityStoreImpl.instance.requireSession().revert()
}
