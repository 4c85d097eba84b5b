/*
 * Creates persistent ScheduledEvent entities that link an issue to an event string and a time
 * value. run registers this object as the instance for the ScheduledEvent type, and the static
 * constructor fetches that registered instance to build the entity, so registration has to happen
 * before constructor is called.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ScheduledEventImpl extends BasePersistentClassImpl  {
	public void run() {
		DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
	}

	protected Entity _constructor(Entity issue, Long time, String event, String _entityType_) {
		Entity entity = super._constructor(_entityType_);
		DirectedAssociationSemantics.setToOne(entity, "issue", issue);
		PrimitiveAssociationSemantics.set(entity, "time", time);
		PrimitiveAssociationSemantics.set(entity, "event", event, String.class);
		return entity;
	}

	/**
	 * Package-private entry point; the time is stored as given, with no range or null check here.
	 */
	static Entity constructor(Entity issue, Long time, String event) {
		return ((ScheduledEventImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(issue, time, event, __ENTITY_TYPE__);
	}

	private static String __ENTITY_TYPE__ = "ScheduledEvent";
}
