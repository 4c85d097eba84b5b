/*
 * After the service locator finishes initializing, subscribes to ScheduledEvent changes so that
 * each added or updated event makes the scheduledEventsQueue bean recompute when its job should
 * next run. The bean is looked up on every callback, not captured at registration.
 */
package jetbrains.youtrack.workflow.persistent;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;

public class ScheduledEventsListenerServiceLocatorListener extends ServiceLocatorAdapter {

	@Override
	public void onAfterInit() {
		// Only the added and updated callbacks are overridden here, so those are the changes that
		// trigger rescheduling.
		EventsMultiplexerLegacy.getInstance().addListener("ScheduledEvent", new EntityAdapter<Entity>() {
			public void addedSync(Entity added) {
				((ScheduledEventsQueueImpl) ServiceLocator.getBean("scheduledEventsQueue")).reschedule();
			}

			public void updatedSync(Entity old, Entity current) {
				((ScheduledEventsQueueImpl) ServiceLocator.getBean("scheduledEventsQueue")).reschedule();
			}
		});
	}
}
