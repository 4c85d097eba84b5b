// Stand-in for the host's REST layer: a persistent class that can say why the current user may
// not do an operation on one of its entities (the refusal's message then says so).
package jetbrains.youtrack.gaprest.db

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Operation

interface AccessMessages {
    /** Null when the operation is allowed. */
    fun getAccessMessage(operation: Operation, entity: Entity): String?
}
