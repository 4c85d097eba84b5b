// Stand-in for the host's REST layer: the store that the REST resources work on.
package jetbrains.youtrack.gaprest

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.PersistentEntityStore

val transientEntityStore: TransientEntityStore get() = TransientEntityStoreImpl.instance

val persistentEntityStore: PersistentEntityStore get() = TransientEntityStoreImpl.instance.persistentStore
