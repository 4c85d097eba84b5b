// Stand-in for the host's projects (legacy persistent class of "Project"): lookup, archived flag,
// attached fields and access checks; see README, "Stand-ins".
package jetbrains.youtrack.core.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.charisma.customfields.persistence.XdProjectCustomField;
import jetbrains.charisma.customfields.persistence.XdProjectCustomFieldsKt;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.persistent.XdProject;
import jetbrains.youtrack.persistent.XdUser;

public class ProjectImpl extends BasePersistentClassImpl {
  private static final String __ENTITY_TYPE__ = "Project";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /** The project with this short name (case-insensitive) or entity id, or null. */
  public static Entity findProject(String shortNameOrId) {
    XdProject project = XdProject.Companion.findByShortNameOrId(shortNameOrId);
    return project == null ? null : project.getEntity();
  }

  public boolean isAccessible(Operation operation, Entity user, Entity project) {
    return user != null && new XdProject(project).isAccessible(operation, new XdUser(user));
  }

  public boolean isArchived(Entity project) {
    return new XdProject(project).getArchived();
  }

  /** The field of that name (or localized name) attached to the project, or null. */
  public Entity getProjectCustomField(String fieldName, Entity project) {
    XdProjectCustomField field = XdProjectCustomFieldsKt.findField(new XdProject(project), fieldName);
    return field == null ? null : field.getEntity();
  }
}
