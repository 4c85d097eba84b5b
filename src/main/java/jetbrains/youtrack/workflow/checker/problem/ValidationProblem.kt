/*
 * Root of every checker problem: each instance gets a random id, a message and quick fixes, and
 * the fixes are filtered by the current user's permissions to decide whether the problem can be
 * fixed.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.youtrack.workflow.checker.QuickFix
import java.util.UUID

abstract class ValidationProblem {
    val id = UUID.randomUUID().toString()
    abstract val message: String
    open val quickFixes: Iterable<QuickFix> = emptyList()

    val permittedFixes: List<QuickFix>
        get() {
            // Re-checked on every read against the logged-in user, so the result follows whoever
            // is current.
            return quickFixes.filter { it.isAccessible(loggedInUser) }
        }

    val canBeFixed: Boolean
        get() {
            return permittedFixes.isNotEmpty()
        }
}
