// Stand-in for the host's issues (legacy persistent class of "Issue"): readable id, draft flag,
// access check of the current user and attachments; see README, "Stand-ins".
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
}
