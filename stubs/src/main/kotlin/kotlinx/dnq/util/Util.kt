// Stand-in for the host's Kotlin data layer: change tracking and names of typed properties.
package kotlinx.dnq.util

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStoreImpl
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/** The name the property is stored under. */
fun KProperty1<*, *>.getDBName(): String = name

val KProperty1<*, *>.dbName: String get() = name

fun <T : XdEntity> T.hasChanges(property: KProperty1<T, *>): Boolean = (entity as TransientEntity).hasChanges(property.name)

/** The value the property had before the current transaction changed it. */
@Suppress("UNCHECKED_CAST")
fun <T : XdEntity, V> T.getOldValue(property: KProperty1<T, V>): V? {
    val current = TransientEntityStoreImpl.instance.resolve(entity)
    val classifier = property.returnType.classifier as? KClass<*>
    return if (classifier != null && XdEntity::class.java.isAssignableFrom(classifier.java)) {
        current.getOldLinks(property.name).firstOrNull()?.let { XdModel.wrap(it) } as V?
    } else {
        current.getOldProperty(property.name) as V? ?: if (classifier == Boolean::class) false as V else null
    }
}
