/*
 * Exposes a workflow script usage entity as a secured resource. Its id is taken from the attached
 * script, so a usage is addressed by its rule, while project, rule and parameters are read through
 * wrappers over the stored usage. Whether it is broken and which problems it has are computed on
 * each read by asking the linked rule about the wrapped project. An update first applies quick
 * fixes for incoming problems, then stores the incoming parameters.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.gaprest.db.ChildDatabaseEntities
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.child_collection
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.save
import jetbrains.youtrack.workflow.persistence.XdEntityScriptParameter
import jetbrains.youtrack.workflow.persistence.XdScriptUsage
import kotlinx.dnq.toXd
import kotlin.reflect.KClass

open class WorkflowRuleUsage : XdDatabaseEntity(), Secured {
    override val xdEntity: XdScriptUsage get() = entity.toXd()

    /**
     * The script's entity id is used, not the usage's own id.
     */
    override val id: String get() = xdEntity.script.entityId.toString()

    open val project: Project by readOnlyDelegate {
        val xdProject = xdEntity.project
        XodusDatabase.wrap(Project::class.java, xdProject.entity)
    }.resource(SingleValueResourceFactory())

    var rule: WorkflowRule? by directed(WorkflowRule::class).by("script")

    /**
     * The `!!` throws when no rule is linked; a usage counts as broken when its rule is not
     * applicable to its project.
     */
    open val isBroken: Boolean get() = !rule!!.isApplicable(project)

    open val problems: Iterable<RuleProblem> get() = rule!!.getProblems(project)

    var parameters: Collection<WorkflowRuleParameter>
            by child_collection(WorkflowRuleParameter::class, "scriptUsage") {
            source, field, oppositeField, type ->
        object : ChildDatabaseEntities<WorkflowRuleUsage, WorkflowRuleParameter>(source, field, oppositeField, type) {
            override fun wrapTarget(type: KClass<out WorkflowRuleParameter>, entity: Entity): WorkflowRuleParameter {
                // Only script parameter entities can be wrapped; any other entity type fails
                // through error() with an IllegalStateException.
                if (entity.type == XdEntityScriptParameter.entityType) {
                    return XodusDatabase.wrap(EntityWorkflowRuleParameter::class.java, entity)
                } else {
                    error("Only EntityWorkflowRuleParameters are supported")
                }
            }
        }
    }

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        // Quick fixes run only when the incoming resource actually carried problems.
        if (that is WorkflowRuleUsage && that.provides(WorkflowRuleUsage::problems)) {
            that.problems.forEach { it.applyQuickFixesIfRequired(it) }
        }
        // Each incoming parameter is saved before the collection is applied.
        applyCollection(that, WorkflowRuleUsage::parameters) { it.parameters.map { it.save() } }
    }

    /**
     * Access requires update rights on the owning project.
     */
    override fun canAccess() = project.canUpdate()
}
