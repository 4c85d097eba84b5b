// Stand-in for the host's issue actions: an action a user can apply to an issue; see README, "Stand-ins".
package jetbrains.charisma.plugins

import jetbrains.exodus.entitystore.Entity

interface IssueAction {
    val name: String

    /** The command line that applies the action. */
    val command: String

    val description: String

    fun execute(issue: Entity?)

    fun isApplicable(issue: Entity): Boolean
}
