package jetbrains.youtrack.workflow.checker

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.workflow.model.StateMachine

/**
 * Tells whether a state machine passes the workflow check for a project; StateMachine uses it to
 * drop machines whose rule has problems in the project.
 */
interface StatemachineCachedValidityChecker {
    fun isValid(project: Entity, rule: StateMachine): Boolean
}
