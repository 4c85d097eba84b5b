/*
 * Concrete queue that passes a due timed event to the state machine of its issue's project. It
 * skips null and deleted issues with a warning, decodes the event string into a state field name
 * and an event name, and looks up the machine for that project and field; when no machine is found
 * the event is only logged. The job processor comes in through the constructor and is returned
 * unchanged to the base class for queueing.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.model.TimeEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScheduledEventsQueueImpl extends ScheduledEventsQueue {

	/**
	 * Separate logger for this class, hiding the base class field of the same name.
	 */
	protected static Log log = LogFactory.getLog(ScheduledEventsQueueImpl.class);

	private final JobProcessor jobProcessor;

	public ScheduledEventsQueueImpl(JobProcessor jobProcessor) {
		this.jobProcessor = jobProcessor;
	}

	protected void run(Entity issue, String event) {
		if (EntityOperations.equals(issue, null)) {
			if (log.isWarnEnabled()) {
				log.warn("Handle time event [" + event + "] called for null issue, skipping");
			}
			return;
		}

		if (PrimitiveAssociationSemantics.get(issue, "deleted", Boolean.class, null)) {
			if (log.isWarnEnabled()) {
				log.warn("Handle time event [" + event + "] called for deleted issue [" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + "], skipping");
			}
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("Handle time event [" + event + "] for issue [" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + "]");
		}
		// The stored event string is decoded here into the state field name used to find the
		// machine and the event name passed to it.
		TimeEvent timeEvent = TimeEvent.fromString(event);
		StateMachine stateMachine = StateMachine.getStateMachine(AssociationSemantics.getToOne(issue, "project"), timeEvent.getStateFieldName());
		if (stateMachine != null) {
			// The machine receives the event name and the issue.
			stateMachine.handle(timeEvent.getName(), issue);
		} else if (log.isWarnEnabled()) {
			log.warn("Can't find statemachine for field [" + timeEvent.getStateFieldName() + "]");
		}
	}

	protected JobProcessor getJobProcessor() {
		return jobProcessor;
	}
}
