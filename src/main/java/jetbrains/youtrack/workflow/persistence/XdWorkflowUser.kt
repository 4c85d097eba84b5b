/*
 * Wraps a stored entity as a workflow user, reusing the super-user entity class and its behaviour.
 */
package jetbrains.youtrack.workflow.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdSuperUser
import jetbrains.youtrack.workflow.persistent.WorkflowUserImpl

class XdWorkflowUser(entity: Entity) : XdSuperUser(entity) {
    /**
     * The companion serves as this class's entity type, pairing it with WorkflowUserImpl.
     */
    companion object : XdLegacyEntityType<WorkflowUserImpl, XdWorkflowUser>()
}
