/*
 * Persistent-class helper for the EntityScriptParameter entity type. run() registers this instance
 * under that type name, and the static constructor methods fetch the registered instance and
 * delegate to it, so run() must happen before they are used. The superclass builds the entity, and
 * the four-argument form also stores actualName.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EntityScriptParameterImpl extends ScriptParameterImpl {
  private static String __ENTITY_TYPE__ = "EntityScriptParameter";

  public EntityScriptParameterImpl() {
    super();
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    return super._constructor(_entityType_);
  }

  /**
   * Only declaredName goes to the superclass; actualName is set afterwards on the entity it
   * returned.
   */
  protected Entity _constructor(Entity scriptUsage, String declaredName, String actualName, String _entityType_) {
    Entity entity = super._constructor(scriptUsage, declaredName, _entityType_);
    PrimitiveAssociationSemantics.set(entity, "actualName", actualName, String.class);

    return entity;
  }

  /**
   * The lookup passes a null entity, so the instance is found by type name alone.
   */
  public static Entity constructor() {
    return ((EntityScriptParameterImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity constructor(Entity scriptUsage, String declaredName, String actualName) {
    return ((EntityScriptParameterImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(scriptUsage, declaredName, actualName, __ENTITY_TYPE__);
  }

}
