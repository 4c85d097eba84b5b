/*
 * Creates persistent ScriptParameter entities, either bare or attached to a script usage under a
 * declared name. run registers this object as the instance for the ScriptParameter type, and both
 * static constructors fetch that registered instance to build the entity, so registration must
 * come first.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ScriptParameterImpl extends BasePersistentClassImpl  {
	public void run() {
		DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
	}

	protected Entity _constructor(String _entityType_) {
		return super._constructor(_entityType_);
	}

	protected Entity _constructor(Entity scriptUsage, String declaredName, String _entityType_) {
		Entity entity = super._constructor(_entityType_);
		// Adds the new parameter to the usage's aggregated parameters collection with scriptUsage
		// as the back link, so the usage owns it.
		AggregationAssociationSemantics.setManyToOne(scriptUsage, "parameters", "scriptUsage", entity);
		PrimitiveAssociationSemantics.set(entity, "declaredName", declaredName, String.class);
		return entity;
	}

	/**
	 * Creates a parameter with no owning usage and no declared name set.
	 */
	public static Entity constructor() {
		return ((ScriptParameterImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
	}

	public static Entity constructor(Entity scriptUsage, String declaredName) {
		return ((ScriptParameterImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(scriptUsage, declaredName, __ENTITY_TYPE__);
	}

	private static String __ENTITY_TYPE__ = "ScriptParameter";
}
