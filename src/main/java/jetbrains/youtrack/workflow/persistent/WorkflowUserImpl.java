/*
 * Persistent class for the "WorkflowUser" entity type, a system user that extends the superuser
 * class. run registers this instance for the type, and constructor then looks up that instance to
 * create an entity with a generated login, a random hashed password and a localized full name.
 * getWorkflowUser returns the entity held by the "workflowUser" bean.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

import jetbrains.charisma.persistence.user.SuperUserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class WorkflowUserImpl extends SuperUserImpl {

  private static String __ENTITY_TYPE__ = "WorkflowUser";
  private static String WORKFLOW_USER_LOGIN = "workflow_user_";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final String entityType) {
    Entity entity = super._constructor(entityType);
    // The login is the prefix followed by the absolute value of a random int; for example, a draw
    // of -12345 gives workflow_user_12345.
    String id = String.valueOf(Math.abs((new Random().nextInt())));
    PrimitiveAssociationSemantics.set(entity, "login", WORKFLOW_USER_LOGIN + id, String.class);
    // the password is random and not derived from the login
    PrimitiveAssociationSemantics.setHashed(entity, "password", new BigInteger(130, new SecureRandom()).toString(32));
    PrimitiveAssociationSemantics.set(entity, "fullName", ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("WorkflowUser.YouTrack_Workflow"), String.class);
    return entity;
  }

  /**
   * Every entity of this type reports itself as a system user.
   */
  public boolean isSystem(Entity entity) {
    return true;
  }

  /**
   * Relies on run having registered the instance for the type, because the lookup goes by the type
   * name.
   */
  public static Entity constructor() {
    return ((WorkflowUserImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity getWorkflowUser() {
    return (Entity)ServiceLocator.getBean("workflowUser");
  }
}
