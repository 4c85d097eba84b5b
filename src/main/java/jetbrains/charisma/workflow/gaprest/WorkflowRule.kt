/*
 * Exposes a workflow rule script as a REST entity whose permissions come from its parent Workflow.
 * The read-only, access, update and delete checks all consult that parent. A rule whose workflow
 * is not yet converted is read-only and hidden from script lists. Attached projects and usages are
 * wrapped from persistent entities and filtered to those the caller may access. Updates copy the
 * title and script, and rename only after the new module name is validated.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.long
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.gap.resource.metadata.text
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.parent_many_wrapper
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.scripts.gaprest.Script
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.workflow.persistence.usages
import jetbrains.youtrack.workflow.persistent.WorkflowRuleMethods

open class WorkflowRule() : Script() {
    override val readOnly: Boolean
        get() = super.readOnly or isOldWorkflow()

    override val xdEntity: XdScript
        get() = super.xdEntity
    var html: String? by text()
    var title: String? by string()
    val workflow: Workflow? by nullableDelegate { parent_many_wrapper(Workflow::class.java, Workflow::rules) }
    /**
     * Simple class name of the rule object found for the entity, or null when the entity is not a
     * script or no rule is found.
     */
    val type: String? by readOnlyDelegate {
        if (entity.type == XdScript.entityType) {
            WorkflowRuleMethods.getRule(entity)?.javaClass?.simpleName
        } else null
    }
    val updated: Long by long()
    val updatedBy: User? by directed(User::class)
    val projects: Iterable<Project>
        get() = WorkflowRuleMethods.getAttachedProjects(entity)
            .map { XodusDatabase.wrap(Project::class.java, it) }
            .filter { it.canAccess() }
    val usages: Iterable<WorkflowRuleUsage>
        get() = xdEntity.usages
            .map { XodusDatabase.wrap(WorkflowRuleUsage::class.java, it.entity) }
            .filter { it.canAccess() }

    val showInScriptList: Boolean
        get() = !isOldWorkflow()

    override fun canAccess(): Boolean = workflow?.canAccess() ?: true

    /**
     * Expects a parent workflow. Updating needs the rule to be writable plus update rights on
     * either the workflow or the script itself.
     */
    override fun canUpdate(): Boolean {
        val workflow = workflow!!
        return !readOnly && (workflow.canUpdate() || super.canUpdate())
    }

    override fun canDelete(): Boolean = !readOnly && workflow!!.canUpdateProperty(Workflow::rules)

    fun isApplicable(project: Project): Boolean = WorkflowRuleMethods.isApplicable(entity, project.entity)

    fun getProblems(project: Project): Iterable<RuleProblem> {
        val vps = cachingWorkflowRuleProblemChecker.getProblems(project.xdEntity, xdEntity)
        return vps.map { RuleProblem().defineProblem(it) }
    }

    /**
     * With no parent, converted defaults to true, so the rule is not old. Only a parent whose
     * converted flag is false makes it old.
     */
    private fun isOldWorkflow(): Boolean = !(workflow?.converted ?: true)

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        that as WorkflowRule

        val properties = listOf(WorkflowRule::title, WorkflowRule::script)
        for (property in properties) {
            this.apply(that, property)
        }

        // The name is applied only when supplied and either the entity is new or the name differs,
        // so resubmitting an unchanged name skips validation.
        if (that.provides(WorkflowRule::name) && (entity.isNew || name != that.name)) {
            that.name.assertValidModuleName()
            this.apply(that, WorkflowRule::name)
        }
    }
}

fun String.assertValidModuleName() {
    if (!isValidModuleName()) {
        throw LocalizedBadRequestException("Workflow.invalid_module_name", this)
    }
}

// At most 214 characters, only lowercase letters, digits and "-", ".", "_", "~"
fun String.isValidModuleName(): Boolean {
    // For example "my-rule.v2" passes, "MyRule" fails on its capitals, and an empty string fails
    // because the pattern needs at least one character.
    return length <= 214 && Regex("^([a-z0-9\\-\\._~]+)$").matches(this)
}
