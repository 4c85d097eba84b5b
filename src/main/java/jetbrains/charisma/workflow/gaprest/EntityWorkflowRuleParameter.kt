/*
 * A workflow rule parameter that also carries an actual name and exposes its underlying entity as
 * an XdEntityScriptParameter.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.workflow.persistence.XdEntityScriptParameter

import kotlinx.dnq.toXd

open class EntityWorkflowRuleParameter : WorkflowRuleParameter() {
    override val xdEntity: XdEntityScriptParameter get() = entity.toXd()
    var actualName by string()

    /**
     * Copies the base fields first, then applies actualName from the other entity.
     */
    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        apply(that, EntityWorkflowRuleParameter::actualName)
    }
}
