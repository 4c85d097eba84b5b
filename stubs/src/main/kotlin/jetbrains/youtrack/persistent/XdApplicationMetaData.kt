// Stand-in for the host's application metadata: one entity with the default time zone, the
// server locale and the names of the applied data refactorings; see README, "Stand-ins".
package jetbrains.youtrack.persistent

import jetbrains.exodus.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.toXd
import kotlinx.dnq.xdStringProp
import org.joda.time.DateTimeZone
import java.util.Locale

class XdApplicationMetaData(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdApplicationMetaData>() {
        /** The one metadata entity; made (in a transaction of its own when none is open) when missing. */
        fun get(): XdApplicationMetaData {
            val store = TransientEntityStoreImpl.instance
            store.persistentStore.getAll(entityType).firstOrNull()?.let { return it.toXd() }
            return store.transactional {
                store.persistentStore.getAll(entityType).firstOrNull()?.toXd() ?: new {}
            }
        }
    }

    var defaultTimeZoneId by xdStringProp()
    var localeName by xdStringProp()
    private var appliedRefactoringNames by xdStringProp()

    /** The server time zone: the stored one, else the JVM's. */
    val timezone: DateTimeZone
        get() = defaultTimeZoneId?.let { DateTimeZone.forID(it) } ?: DateTimeZone.getDefault()

    /** The server locale: the stored one, else English. */
    val locale: Locale
        get() = localeName?.let { Locale.forLanguageTag(it) } ?: Locale.ENGLISH

    val appliedRefactorings: Set<String>
        get() = appliedRefactoringNames.orEmpty().split('\n').filter { it.isNotEmpty() }.toSet()

    fun isApplied(refactoringName: String) = refactoringName in appliedRefactorings

    fun markApplied(refactoringName: String) {
        if (!isApplied(refactoringName)) appliedRefactoringNames = (appliedRefactorings + refactoringName).joinToString("\n")
    }
}
