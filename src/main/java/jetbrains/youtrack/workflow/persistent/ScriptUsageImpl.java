/*
 * Records that a script is attached to a project, with an enabled flag set true on creation and a
 * set of parameters owned by the usage. Parameters are found by declared name, and setParameter
 * updates, creates or replaces one so that the name ends up mapped to an entity parameter carrying
 * the given actual name. Static helpers list the scripts attached to one project and the distinct
 * scripts attached anywhere. Entities are built through the instance that run registers.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ScriptUsageImpl extends BasePersistentClassImpl  {
	public void run() {
		DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
	}

	protected Entity _constructor(String _entityType_) {
		return super._constructor(_entityType_);
	}

	protected Entity _constructor(Entity project, Entity script, String _entityType_) {
		Entity entity = super._constructor(_entityType_);
		DirectedAssociationSemantics.setToOne(entity, "project", project);
		DirectedAssociationSemantics.setToOne(entity, "script", script);
		PrimitiveAssociationSemantics.set(entity, "enabled", Boolean.valueOf(true), Boolean.class);
		return entity;
	}

	/**
	 * Returns the first parameter of this usage whose declared name matches, or null when there is
	 * none.
	 */
	public Entity getParameter(final String declaredName, Entity entity) {
		return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(entity, "parameters"), "ScriptParameter", new PropertyEqual("declaredName", declaredName)));
	}

	/**
	 * Three cases: no parameter yields a new entity parameter; an existing entity parameter keeps
	 * its identity and only its actualName changes; a parameter of any other kind is removed and
	 * recreated. Example: declared name a held by a non-entity parameter ends as a fresh
	 * EntityScriptParameter with the new actual name.
	 */
	public Entity setParameter(String declaredName, String actualName, Entity entity) {
		Entity existing = ((ScriptUsageImpl)DnqUtils.getPersistentClassInstance(entity, "ScriptUsage")).getParameter(declaredName, entity);
		if (EntityOperations.equals(existing, null)) {
			return EntityScriptParameterImpl.constructor(entity, declaredName, actualName);
		}
		if (DnqUtils._instanceOf(existing, "EntityScriptParameter")) {
			PrimitiveAssociationSemantics.set(DnqUtils.cast(existing, "EntityScriptParameter"), "actualName", actualName, String.class);
			return existing;
		}
		// a parameter of another kind is replaced by an entity parameter
		EntityOperations.remove(existing);
		return EntityScriptParameterImpl.constructor(entity, declaredName, actualName);
	}

	public static Entity constructor() {
		return ((ScriptUsageImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
	}

	public static Entity constructor(Entity project, Entity script) {
		return ((ScriptUsageImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, script, __ENTITY_TYPE__);
	}

	/**
	 * Delegates to WorkflowRuleMethods for the scripts attached to the given project.
	 */
	public static Iterable<Entity> getAttached(Entity project) {
		return WorkflowRuleMethods.getAttachedScripts(project);
	}

	public static Iterable<Entity> getAllAttachedScripts() {
		// Distinct over the script link, so a script attached to several projects appears once.
		return QueryOperations.selectDistinct(QueryOperations.queryGetAll("ScriptUsage"), "script");
	}

	private static String __ENTITY_TYPE__ = "ScriptUsage";
}
