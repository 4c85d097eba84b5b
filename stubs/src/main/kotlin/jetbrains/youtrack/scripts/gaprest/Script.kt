// Stand-in for the host's REST layer: the base of script resources (a Script entity: name and
// script text; read-only when its workflow is; access as its workflow allows); see README, "Stand-ins".
package jetbrains.youtrack.scripts.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.metadata.string_required
import jetbrains.gap.resource.metadata.text
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.scripts.persistence.WorkflowImpl
import jetbrains.youtrack.scripts.persistent.XdScript
import kotlinx.dnq.toXd

open class Script : XdDatabaseEntity() {
    @get:JsonIgnore
    override val xdEntity: XdScript
        get() = entity.toXd()

    var name: String by string_required()

    var script: String? by text()

    /** Whether the script's workflow is read-only. */
    open val readOnly: Boolean
        get() = isAttached && entity.getLink("workflow")?.getProperty("readOnly") == true

    private fun workflowAllows(operation: Operation): Boolean {
        if (!isAttached) return true
        val workflow = entity.getLink("workflow") ?: return true
        return WorkflowImpl().isAccessible(operation, workflow)
    }

    override fun canAccess(): Boolean = workflowAllows(Operation.READ)

    override fun canUpdate(): Boolean = !readOnly && workflowAllows(Operation.UPDATE)
}
