/*
 * Presents a StatelessActionRule as an IssueAction: its name comes from the rule's event, its
 * command is the predefined action keyword followed by that name, and running it handles the event
 * for the issue.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.charisma.keyword.predefinedFieldAction
import jetbrains.charisma.plugins.IssueAction
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.persistence.ScriptingContextFactory
import jetbrains.youtrack.workflow.model.EventContext
import jetbrains.youtrack.workflow.model.StatelessActionRule

import kotlinx.dnq.toXd

import org.mozilla.javascript.Context

class WorkflowIssueAction(private val rule: StatelessActionRule, private val workflowContextFactory: ScriptingContextFactory) : IssueAction {
    override val name: String
        get() = rule.event.name

    override val command: String
        get() = "${predefinedFieldAction.presentation} $name"

    override val description: String
        get() = rule.title

    /**
     * Iterable changes gathered in the event context are applied only after the rule has handled
     * the event.
     */
    override fun execute(issue: Entity?) {
        val eventContext = EventContext(issue, rule)
        rule.handleInContext(rule.event, eventContext)
        eventContext.applyIterableChanges()
    }

    /**
     * An issue qualifies only if its project is among the rule's projects and the guard is either
     * absent or returns true. Because of &&, the guard is not evaluated for issues outside those
     * projects.
     */
    override fun isApplicable(issue: Entity): Boolean {
        // The scripting context is entered before the try so that the finally block always exits
        // it, including after a failure.
        workflowContextFactory.enterContext()
        return try {
            rule.projects
                    .map { it.toXd<XdProject>() }
                    .contains((issue.toXd<XdIssue>()).project)
                    && (rule.guard == null || rule.guard.guard(EventContext(issue, rule)))
        } catch (t: Throwable) {
            // Any Throwable from the project check or the guard is logged, and the action is then
            // treated as not applicable.
            rule.withLogging {
                rule.logger.error("Invalid guard for workflow rule ${rule.fqName}", t)
                false
            }
        } finally {
            Context.exit()
        }
    }
}
