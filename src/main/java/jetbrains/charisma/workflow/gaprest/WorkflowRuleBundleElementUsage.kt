/*
 * Ties a bundle element to the workflow rule using it. Removal does nothing, and access follows
 * the rule, allowing access when no rule is set.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.customfields.complex.common.BundleElement
import jetbrains.charisma.customfields.complex.common.BundleElementUsage

open class WorkflowRuleBundleElementUsage(value: BundleElement? = null, val rule: WorkflowRule? = null) : BundleElementUsage(value) {
    override fun remove() {}

    override fun canAccess(): Boolean = rule?.canAccess() ?: true
}
