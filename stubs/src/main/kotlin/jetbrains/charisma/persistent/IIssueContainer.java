// Stand-in for the host's errors about one issue: they tell the issue; see README, "Stand-ins".
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;

public interface IIssueContainer {
  Entity getIssue();
}
