// Stand-in for the host's per-request cache: lookups kept for the length of one request; see README, "Stand-ins".
package jetbrains.charisma.smartui.dto;

import java.util.HashMap;
import java.util.Map;

import com.jetbrains.teamsys.dnq.database.ReadonlyTransientEntity;
import jetbrains.exodus.entitystore.Entity;

/**
 * The cache of the current request: the HTTP layer calls begin() when a request starts and end() when
 * it ends; outside a request get() is null. It remembers the project custom field found for a project
 * and a field name, including "none" (null), until the project's fields change.
 */
public class IssueRequestDataHolder {
  private static final ThreadLocal<IssueRequestDataHolder> CURRENT = new ThreadLocal<IssueRequestDataHolder>();

  private final Map<String, Entity> projectCustomFields = new HashMap<String, Entity>();

  public static IssueRequestDataHolder get() {
    return CURRENT.get();
  }

  public static IssueRequestDataHolder begin() {
    IssueRequestDataHolder holder = new IssueRequestDataHolder();
    CURRENT.set(holder);
    return holder;
  }

  public static void end() {
    CURRENT.remove();
  }

  /** A project's old state (handed to update listeners) is never taken from or put into the cache. */
  public boolean hasProjectCustomField(Entity project, String fieldName) {
    return !(project instanceof ReadonlyTransientEntity) && projectCustomFields.containsKey(key(project, fieldName));
  }

  public Entity getProjectCustomField(Entity project, String fieldName) {
    return projectCustomFields.get(key(project, fieldName));
  }

  public void setProjectCustomField(Entity project, String fieldName, Entity projectCustomField) {
    if (!(project instanceof ReadonlyTransientEntity)) {
      projectCustomFields.put(key(project, fieldName), projectCustomField);
    }
  }

  /** Forgets what was found for the project, whose fields have changed. */
  public void forgetProject(Entity project) {
    String prefix = project.toIdString() + "\n";
    projectCustomFields.keySet().removeIf(k -> k.startsWith(prefix));
  }

  private static String key(Entity project, String fieldName) {
    return project.toIdString() + "\n" + fieldName;
  }
}
