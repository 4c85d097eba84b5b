/*
 * Reports the workflow rules that would break if a bundle element were deleted, checking the rules
 * of each project whose fields use the element's bundle.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.customfields.complex.common.BundleElement
import jetbrains.charisma.customfields.complex.common.BundleElementUsage
import jetbrains.charisma.customfields.complex.common.BundleElementUsagesAnalyzer
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.workflow.checker.getBrokenRulesForChange

class WorkflowRuleBundleElementUsageAnalyzer : BundleElementUsagesAnalyzer {
    override fun getUsages(element: BundleElement): Collection<BundleElementUsage> {
        // A null bundle or project fails the non-null assertion and throws.
        val projectUsages = element.bundle!!.usagesInProjectFields.map { it.project!!.xdEntity }

        // Each broken rule's entity is wrapped as a WorkflowRule and paired with the element as a
        // usage.
        return projectUsages.getBrokenRulesForChange {
            // The change to check: deleting the element
            element.delete()
        }.map { WorkflowRuleBundleElementUsage(element, XodusDatabase.wrap(WorkflowRule::class.java, it.entity)) }
    }
}
