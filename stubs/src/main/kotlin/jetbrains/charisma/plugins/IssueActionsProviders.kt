// Stand-in for the host's issue actions: bean "actionProviders", the actions of all providers; see README, "Stand-ins".
package jetbrains.charisma.plugins

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware

/**
 * Bean "actionProviders": asks every IssueActionsProvider bean of the context.
 */
open class IssueActionsProviders : ApplicationContextAware {
    private var applicationContext: ApplicationContext? = null

    private val providers: Collection<IssueActionsProvider>
        get() = (applicationContext ?: ServiceLocator.getApplicationContext())
                ?.getBeansOfType(IssueActionsProvider::class.java)?.values ?: emptyList()

    /** The actions of all providers for the projects. */
    open fun getAllActions(projects: Iterable<Entity>?): Iterable<IssueAction> =
            providers.flatMap { it.getActions(projects) }

    /** The actions of the issues' projects that are applicable to every one of the issues. */
    open fun getApplicableActions(issues: Iterable<Entity>): Iterable<IssueAction> {
        val issueList = issues.toList()
        if (issueList.isEmpty()) return emptyList()
        val projects = issueList.mapNotNull { it.getLink("project") }.distinct()
        return getAllActions(projects).filter { action -> issueList.all { action.isApplicable(it) } }
    }

    override fun setApplicationContext(applicationContext: ApplicationContext) {
        this.applicationContext = applicationContext
    }
}
