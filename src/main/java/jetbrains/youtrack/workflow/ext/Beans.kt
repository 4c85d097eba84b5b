/*
 * Exposes workflow beans as top-level properties. Each one looks up the Spring bean of the given
 * name through ServiceLocator and casts it to the declared type. The getters have no backing
 * field, so every read repeats the lookup rather than caching it. A bean of the wrong type fails
 * with ClassCastException at the read.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.workflow.configuration.WorkflowIssueListener
import jetbrains.youtrack.workflow.model.YCustomFieldsHolderImpl
import jetbrains.youtrack.workflow.persistent.ScheduledEventsQueue

val workflowIssueListener: WorkflowIssueListener
    get() = ServiceLocator.getBean("workflowIssueListener") as WorkflowIssueListener
val workflowModelChangeListener: WorkflowModelChangeListener
    get() = ServiceLocator.getBean("workflowModelChangeListener") as WorkflowModelChangeListener
val scriptChangeListener: ScriptChangeListener
    get() = ServiceLocator.getBean("scriptChangeListener") as ScriptChangeListener
val yCustomFieldsHolder: YCustomFieldsHolderImpl
    get() = ServiceLocator.getBean("yCustomFieldsHolder") as YCustomFieldsHolderImpl
val statelessOnScheduleRulesListener: StatelessOnScheduleRulesListener
    get() = ServiceLocator.getBean("statelessOnScheduleRulesListener") as StatelessOnScheduleRulesListener
/**
 * The lifecycle listener reads this at start to reschedule queued events.
 */
val scheduledEventsQueue: ScheduledEventsQueue
    get() = ServiceLocator.getBean("scheduledEventsQueue") as ScheduledEventsQueue
