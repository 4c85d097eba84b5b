// Stand-in for the host's workflow API: tells which issues a change of another entity affects; see README, "Stand-ins".
package jetbrains.youtrack.api.workflow.configuration;

import java.util.Set;

import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.entitystore.Entity;

public interface TransactionChangesAnalyzer {
  boolean isApplicableTo(TransientEntityChange change);

  Set<Entity> getAffectedIssues(TransientEntityChange change);
}
