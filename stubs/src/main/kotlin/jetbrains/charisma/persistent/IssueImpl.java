// Stand-in for the host's issues (legacy persistent class of "Issue"): readable id, draft flag,
// access check of the current user, attachments, and the custom field values of an issue by field
// name (see XdCustomFieldPrototype for how they are stored); see README, "Stand-ins".
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.persistent.XdIssue;
import jetbrains.youtrack.persistent.XdUser;

public class IssueImpl extends BasePersistentClassImpl {
  private static final String __ENTITY_TYPE__ = "Issue";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /** The readable id, e.g. DEMO-1. */
  public String getId(Entity issue) {
    return new XdIssue(issue).getIdReadable();
  }

  public boolean isDraft(Entity issue) {
    return new XdIssue(issue).isDraft();
  }

  /** Whether the current user may do the operation on the issue. */
  public boolean isAccessible(Operation operation, Entity issue) {
    Entity user = CurrentUserProvider.getCurrentUser();
    return user != null && new XdIssue(issue).isAccessible(operation, new XdUser(user));
  }

  /** Removes the attachment from the issue and deletes it. */
  public void removeAttachment(Entity attachment, Entity issue) {
    issue.deleteLink("attachments", attachment);
    attachment.delete();
  }

  /**
   * The issue's value of its project's field with this name: a String, Integer, Double, Long (date
   * millis) or String (ISO period) for a simple field, an Entity (or null) for a single-value field,
   * a List of Entity for a multi-value field; null when the project has no such field.
   */
  public static Object getFieldValue(Entity issue, String fieldName) {
    return toEntities(new XdIssue(issue).getFieldValue(fieldName));
  }

  /** Sets the issue's value of its project's field with this name (Comparable, Entity, or Iterable of Entity). */
  public static void setFieldValue(Entity issue, String fieldName, Object value) {
    new XdIssue(issue).setFieldValue(fieldName, value);
  }

  private static Object toEntities(Object value) {
    if (value instanceof kotlinx.dnq.XdEntity) {
      return ((kotlinx.dnq.XdEntity) value).getEntity();
    }
    if (value instanceof java.util.List) {
      java.util.List<Entity> result = new java.util.ArrayList<>();
      for (Object o : (java.util.List<?>) value) {
        result.add(((kotlinx.dnq.XdEntity) o).getEntity());
      }
      return result;
    }
    return value;
  }
}
