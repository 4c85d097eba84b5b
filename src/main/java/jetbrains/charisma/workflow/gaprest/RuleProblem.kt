/*
 * Presents a ValidationProblem as a REST entity. The id, message and fixes getters read the
 * wrapped problem, so defineProblem must run before they are used, or !! throws. updateFrom
 * ignores incoming data. Instead, applyQuickFixesIfRequired acts on a client-submitted entity
 * whose areFixesApplied flag is true: it reloads the problem by id and applies its permitted
 * fixes.
 */
package jetbrains.charisma.workflow.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.workflow.checker.problem.ValidationProblem

open class RuleProblem : DelegateProvider<Entity>() {

    /**
     * Keeps the raw ValidationProblem out of serialized output.
     */
    @get:JsonIgnore
    open var problem: ValidationProblem? = null
    override val id: String get() = problem!!.id
    open val message: String? get() = problem!!.message
    open val fixes: Iterable<String> get() = problem!!.permittedFixes.map { it.description }
    /**
     * Always false on entities built here; only a submitted entity carries true.
     */
    open val areFixesApplied: Boolean = false

    /**
     * Returns this so a new instance can be set up and returned in one expression.
     */
    fun defineProblem(problem: ValidationProblem): RuleProblem {
        this.problem = problem
        return this
    }

    override fun updateFrom(that: Entity) {}

    fun applyQuickFixesIfRequired(that: Entity) {
        // All three must hold: the input is a RuleProblem, it actually supplies areFixesApplied,
        // and the value is true.
        if (that is RuleProblem && that.provides(RuleProblem::areFixesApplied) && that.areFixesApplied) {
            val vp = cachingWorkflowRuleProblemChecker.findProblem(that.id) // reload actual problem
            // The problem is gone or can no longer be fixed, so the request is rejected.
            if (vp == null || !vp.canBeFixed) {
                throw LocalizedBadRequestException("RuleProblem.this_problem_is_out_of_date")
            }
            vp.permittedFixes.forEach {
                it.apply()
            }
        }
    }
}
