// Stand-in for the host's REST layer: the store, in the function form some callers use.
package jetbrains.youtrack.gaprest

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientEntityStoreImpl

fun getTransientEntityStore(): TransientEntityStore = TransientEntityStoreImpl.instance
