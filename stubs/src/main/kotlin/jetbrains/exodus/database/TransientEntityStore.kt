// Stand-in for the host's data store: the transactional store; see README, "Stand-ins".
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityAdapter
import jetbrains.exodus.entitystore.PersistentEntityStore

interface TransientEntityStore {
    val persistentStore: PersistentEntityStore
    val threadSession: TransientStoreSession?

    fun beginSession(): TransientStoreSession

    /** Runs the block in the thread's transaction, or in a new one (always when isNew), committing it at the end. */
    fun <T> transactional(readonly: Boolean = false, queryCancellingPolicy: Any? = null, isNew: Boolean = false,
                          block: (TransientStoreSession) -> T): T

    fun addListener(listener: TransientStoreSessionListener)
    fun removeListener(listener: TransientStoreSessionListener)
    fun addEntityListener(entityType: String, listener: EntityAdapter<out Entity>)
    fun removeEntityListener(entityType: String, listener: EntityAdapter<out Entity>)

    fun deleteEntityTypeRefactoring(entityTypeName: String)
}
