/*
 * Gives workflow code access to project details by delegating elsewhere. The sender address comes
 * from the notification provider and the team from the Ring team API. The name is read from the
 * stored property. A custom field is found in two steps: first its prototype is resolved by name,
 * then the prototype is asked for this project's instance.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.notifications.NotificationProvider;
import jetbrains.youtrack.api.ring.RingTeamApi;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"UnusedDeclaration", "Convert2Lambda", "Anonymous2MethodRef"})
public class WF_ProjectImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "WF_Project";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    return super._constructor(_entityType_);
  }

  private static Entity constructor() {
    return ((WF_ProjectImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static String getNotificationEmail(Entity project) {
    return ((NotificationProvider) ServiceLocator.getBean("notificationProvider")).getFromEmailFor(project);
  }

  public static String getName(Entity project) {
    // When the project has no stored name, this returns the fallback from
    // IssueFolderImpl.getNullName instead of null.
    return PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName());
  }

  @Nullable
  public static Entity findFieldByName(String name, Entity project) {
    // The prototype matches either the field's name or its localized name, so callers can pass
    // either form.
    Entity fieldProto = CustomFieldPrototypeImpl.findByNameOrLocalizedName(name);
    // A null prototype means no field by that name exists, so the method returns null without
    // checking the project.
    if (!EntityOperations.equals(fieldProto, null)) {
      // The project's field is obtained from the prototype, so the project is only consulted after
      // a prototype is found.
      return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(fieldProto, "CustomFieldPrototype")).getProjectCustomField(project, fieldProto);
    }
    return null;
  }

  public static Entity getTeam(Entity project) {
    return ((RingTeamApi) ServiceLocator.getBean("ringTeamApi")).getProjectTeam(project);
  }

}
