// Stand-in for the host's script wrappers: finds an issue a script names by its id ("DEMO-1") (a bean); see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.persistent.XdIssue;

public class IssueReferenceResolver implements EnumReferenceResolver<Entity> {
  public String getTypeName() {
    return "Issue";
  }

  public Entity resolve(String reference, Entity project) {
    XdIssue issue = XdIssue.Companion.findById(reference);
    return issue == null ? null : issue.getEntity();
  }
}
