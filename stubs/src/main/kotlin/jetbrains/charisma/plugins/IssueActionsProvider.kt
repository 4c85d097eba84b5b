// Stand-in for the host's issue actions: beans that offer actions; see README, "Stand-ins".
package jetbrains.charisma.plugins

import jetbrains.exodus.entitystore.Entity

interface IssueActionsProvider {
    /** The actions available in the projects (none for null). */
    fun getActions(projects: Iterable<Entity>?): Iterable<IssueAction>
}
