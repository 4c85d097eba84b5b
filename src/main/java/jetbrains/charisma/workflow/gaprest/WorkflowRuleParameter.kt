/*
 * Exposes a stored workflow script parameter as a REST entity that carries its declared name and
 * the rule usage that owns it as a parent.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.helpers.parent_many
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.workflow.persistence.XdScriptParameter
import kotlinx.dnq.toXd

open class WorkflowRuleParameter : XdDatabaseEntity() {

    override val xdEntity: XdScriptParameter
        get() = entity.toXd()

    var declaredName: String? by string()

    var scriptUsage: WorkflowRuleUsage? by parent_many(WorkflowRuleUsage::parameters)

    /**
     * Copies the inherited fields first, then takes declaredName from the incoming entity.
     */
    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(this, that, WorkflowRuleParameter::declaredName)
    }
}
