/*
 * Collects the workflow action rules of the given projects and offers each one as an issue action.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.plugins.IssueAction
import jetbrains.charisma.plugins.IssueActionsProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.scripts.persistence.ScriptingContextFactory
import jetbrains.youtrack.workflow.persistent.LoadedRulesLocal

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
@LocalScoped
class WorkflowActionsProvider : IssueActionsProvider {

    @Autowired
    private lateinit var loadedRulesLocal: LoadedRulesLocal
    @Autowired
    private lateinit var workflowContextFactory: ScriptingContextFactory

    /**
     * A null projects argument gives an empty list. distinct() removes rules shared between
     * projects: if projects A and B both carry rule R, only one WorkflowIssueAction is created for
     * R.
     */
    override fun getActions(projects: Iterable<Entity>?): Iterable<IssueAction> {
        return projects?.flatMap { project ->
            loadedRulesLocal.getActionRulesForProject(project)
        }?.distinct()
            ?.map { WorkflowIssueAction(it, workflowContextFactory) }
            ?: listOf()
    }
}
