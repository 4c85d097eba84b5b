// Stand-in for the host's old data API: binds an entity to the current transaction.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStoreImpl

/**
 * The live entity behind this reference, or null when it is deleted; one deleted by a transaction
 * still open on this thread is still that transaction's own and reattaches to itself.
 */
fun TransientEntity.reattach(): TransientEntity? =
    if (this is TransientEntityImpl) takeUnless { it.isRemoved && !it.isCreatedInOpenTransaction() && it.oldState()?.removed != false }
    else TransientEntityStoreImpl.instance.persistentStore.getEntity(id)
