/*
 * Exposes a project's workflow rule usages under the path "workflowRules". Invoking it checks read
 * access, then returns an anonymous sequence resource bound to that project. Listing wraps each of
 * the project's script usages. Applying attaches the referenced rule to the project. Deleting
 * detaches it.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.plugin.PluginResource
import jetbrains.gap.resource.components.impl.entity.RootEntitySequenceResource
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.workflow.persistence.scriptUsages
import jetbrains.youtrack.workflow.persistent.WorkflowRuleMethods
import kotlinx.dnq.toXd

import kotlin.reflect.KClass

/**
 * GAP Resource for querying usages of workflow rules within a project.
 */
class ProjectWorkflowRulesResource : PluginResource<Project> {
    override val path = "workflowRules"

    override operator fun invoke(item: Project): RootEntitySequenceResource<WorkflowRuleUsage> {
        // Reading is open to users who can update the project or who hold ADMIN_READ_APP; changes
        // are gated separately by assertUpdateAccess below.
        assertAccess(item.canUpdate() || hasPermission(loggedInUser, Permission.ADMIN_READ_APP))
        return object : RootEntitySequenceResource<WorkflowRuleUsage> {
            // Resolves the submitted rule reference with find, attaches it to the project and
            // returns the wrapped usage entity; a null rule makes the let yield null, so !!
            // throws.
            override fun doApply(entity: WorkflowRuleUsage) = entity.rule?.let {
                val rule = it.find()
                val dbUsage = WorkflowRuleMethods.attach(rule.entity, item.entity)
                XodusDatabase.wrap(WorkflowRuleUsage::class.java, dbUsage)
            }!!

            override fun doDelete(entity: WorkflowRuleUsage) {
                // The rule must be present; !! throws on a usage without one.
                WorkflowRuleMethods.detach(entity.rule!!.entity, item.entity)
            }

            override val baseType: KClass<WorkflowRuleUsage> = WorkflowRuleUsage::class

            // Rebuilt on every access from the project's current scriptUsages, each wrapped as a
            // WorkflowUsageRule entity.
            override val all: Sequence<WorkflowRuleUsage>
                get() = item.entity.toXd<XdProject>().scriptUsages.map {
                    XodusDatabase.wrap(WorkflowRuleUsage::class.java, it.entity)
                }.asSequence()

            override fun assertUpdateAccess() {
                item.assertUpdateAccess()
            }
        }
    }
}
