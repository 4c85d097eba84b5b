/*
 * Keeps per-issue timed events as ScheduledEvent entities and fires them through one shared job.
 * add stores an event or retimes an existing one, keyed by issue and event string; reschedule
 * finds the earliest stored time and queues the job for that moment on the subclass's job
 * processor. When the job runs it collects the events due within a minute, hands each to the
 * subclass's run under the workflow user's principal, deletes it, and then calls reschedule again
 * so the chain continues.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;

public abstract class ScheduledEventsQueue {
	/**
	 * Look-ahead margin: events due before now plus one minute are handled in the same run.
	 * Example: at 10:00:00 an event at 10:00:45 qualifies, while one at 10:01:30 waits.
	 */
	private static Period EPS = Period.minutes(1);
	/**
	 * Upper bound on events fetched per job run; any further due events stay stored and are left
	 * for a later run started through reschedule.
	 */
	private static int MAX_EVENTS_ONE_HANDLE = 1000;
	protected static Log log = LogFactory.getLog(ScheduledEventsQueue.class);
	/**
	 * One job instance reused for every scheduling, grouped by the entity store location; since it
	 * is built in the field initializer, the persistentEntityStore bean must be available whenever
	 * a subclass is constructed.
	 */
	private final ScheduledEventsQueue.RunnerJob job = new ScheduledEventsQueue.RunnerJob(((PersistentEntityStore)ServiceLocator.getBean("persistentEntityStore")).getLocation());

	protected ScheduledEventsQueue() {
	}

	/**
	 * Handles one due event for its issue; an exception thrown here is logged by the job and the
	 * event is removed anyway.
	 */
	protected abstract void run(Entity issue, String event);

	/**
	 * Processor on which the shared runner job is queued.
	 */
	protected abstract JobProcessor getJobProcessor();

	/**
	 * Looks up an event with the same issue and event string inside a transaction, so repeated
	 * adds for one pair retime that entity rather than create another.
	 */
	public void add(final Entity issue, final Long time, final String event) {
		_Txn.run(new _FunctionTypes._void_P0_E0() {
			public void invoke() {
				ScheduledEventsQueue.this.onEventAdded(issue, time, event, QueryOperations.getFirst(QueryOperations.query(null, "ScheduledEvent", new And(new LinkEqual("issue", issue), new PropertyEqual("event", event)))));
			}
		});
	}

	/**
	 * Creates a new event when nothing matched, otherwise overwrites only the time of the match.
	 * Example: adding event x for an issue at 12:00 and then at 13:00 leaves one event at 13:00.
	 */
	public void onEventAdded(Entity issue, Long time, String event, final @Nullable Entity existingEvent) {
		if(EntityOperations.equals(existingEvent, null)) {
			if(ScheduledEventsQueue.log.isDebugEnabled()) {
				ScheduledEventsQueue.log.debug("Add new schedule event [" + event + "] at [" + DateTimeOperations.print(DateTimeOperations.convert(time, DateTimeZone.getDefault()), DateTimeFormat.longDateTime(), Locale.ENGLISH) + "] for issue [" + ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + "]");
			}

			ScheduledEventImpl.constructor(issue, time, event);
		} else {
			PrimitiveAssociationSemantics.set(existingEvent, "time", time);
		}

	}

	/**
	 * Earliest event by ascending time, or null when the store holds none.
	 */
	private Entity findMin() {
		return QueryOperations.getFirst(QueryOperations.query(QueryOperations.queryGetAll("ScheduledEvent"), "ScheduledEvent", new SortByProperty(null, "time", true)));
	}

	/**
	 * With no stored events nothing is queued, so the job stays idle until this is called again.
	 */
	public void reschedule() {
		_Txn.run(new _FunctionTypes._void_P0_E0() {
			public void invoke() {
				Entity event = ScheduledEventsQueue.this.findMin();
				if(!EntityOperations.equals(event, null)) {
					if(ScheduledEventsQueue.log.isDebugEnabled()) {
						ScheduledEventsQueue.log.debug("Reschedule next nearest time event [" + PrimitiveAssociationSemantics.get(event, "event", String.class, null) + "] at [" + DateTimeOperations.print(DateTimeOperations.convert(((Long)PrimitiveAssociationSemantics.get(event, "time", null)), DateTimeZone.getDefault()), DateTimeFormat.longDateTime(), Locale.ENGLISH) + "] for issue [" + ((IssueImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(event, "issue"), "Issue")).getId(AssociationSemantics.getToOne(event, "issue")) + "]");
					}

					ScheduledEventsQueue.this.getJobProcessor().queueAt(ScheduledEventsQueue.this.job, ((Long)PrimitiveAssociationSemantics.get(event, "time", null)));
				}
			}
		});
	}

	/**
	 * Job that processes due events in batches; it is an inner class so it can call the enclosing
	 * queue's run and reschedule.
	 */
	public class RunnerJob extends Job {
		private String group;

		private RunnerJob(String group) {
			this.group = group;
		}

		/**
		 * The due events and their count are read first, then handled in slices of up to bagSize
		 * events, each slice in its own transaction.
		 */
		protected void execute() throws Throwable {
			int bagSize = 100;
			// getEvents materializes a list in its own transaction, so the same list is walked
			// across the later batch transactions.
			final List<Entity> events = this.getEvents();
			// Mutable wrappers let the anonymous transaction bodies write the count and read the
			// current offset.
			final Wrappers._long size = new Wrappers._long();
			_Txn.run(new _FunctionTypes._void_P0_E0() {
				public void invoke() {
					size.value = QueryOperations.getSize(events);
				}
			});

			// The workflow user is set as the server principal for all handlers, and the finally
			// block unsets it even if a batch throws.
			try {
				((PrincipalManager)ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal((Entity)ServiceLocator.getBean("workflowUser"));
				final Wrappers._int i = new Wrappers._int(0);

				// The step matches the take(bagSize) below, so 250 events are handled in batches
				// starting at 0, 100 and 200.
				for(; i.value < size.value; i.value += bagSize) {
					_Txn.run(new _FunctionTypes._void_P0_E0() {
						public void invoke() {
							// Skips to the current offset and takes at most bagSize events,
							// matching the loop step.
							Iterator<Entity> iterator = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(events, i.value), bagSize)).iterator();

							while(iterator.hasNext()) {
								Entity event = iterator.next();

								// A failing handler is logged and does not stop the batch.
								try {
									ScheduledEventsQueue.this.run(AssociationSemantics.getToOne(event, "issue"), PrimitiveAssociationSemantics.get(event, "event", String.class, null));
								} catch (Exception e) {
									if(ScheduledEventsQueue.log.isErrorEnabled()) {
										ScheduledEventsQueue.log.error("Error while handling time event", e);
									}
								}

								// Removal happens whether or not the handler succeeded, so a
								// failed event is not retried.
								EntityOperations.remove(event);
							}

						}
					});
				}
			} finally {
				((PrincipalManager)ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
			}

			// Runs after the principal is unset and queues the job for the earliest remaining
			// event, including any left over beyond MAX_EVENTS_ONE_HANDLE.
			ScheduledEventsQueue.this.reschedule();
		}

		private List<Entity> getEvents() {
			// Cutoff is now plus EPS; the range below ends just under it, so only events strictly
			// earlier than the cutoff count as due.
			final Long threshold = DateTimeArithmetics.plus(System.currentTimeMillis(), ScheduledEventsQueue.EPS);
			return _Txn.eval(new _FunctionTypes._return_P0_E0<IListSequence<Entity>>() {
				public IListSequence<Entity> invoke() {
					// Sorting by time means the earliest events are the ones taken when more than
					// MAX_EVENTS_ONE_HANDLE are due.
					return Sequence.fromIterable(QueryOperations.take(QueryOperations.query(QueryOperations.query(null, "ScheduledEvent", new PropertyRange("time", PrimitiveAssociationSemantics.negativeInfinity(Long.class), PrimitiveAssociationSemantics.previousLess(threshold, Long.class))), "ScheduledEvent", new SortByProperty(null, "time", true)), ScheduledEventsQueue.MAX_EVENTS_ONE_HANDLE)).toListSequence();
				}
			});
		}

		/**
		 * Fixed job name; getGroup supplies the store location.
		 */
		public String getName() {
			return "Trig statemachine time events";
		}

		public String getGroup() {
			return this.group;
		}
	}
}
