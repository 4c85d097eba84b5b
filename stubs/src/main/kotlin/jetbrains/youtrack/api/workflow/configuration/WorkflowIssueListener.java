// Stand-in for the host's workflow API: the session listener through which the host runs the
// workflow on each flush (the host adds it to the store); see README, "Stand-ins".
package jetbrains.youtrack.api.workflow.configuration;

import java.util.Set;

import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;

public interface WorkflowIssueListener extends TransientStoreSessionListener {
  void planStatemachineTimeEvents(Entity issue);

  void addIgnoreThread();

  void removeIgnoreThread();

  /** Names of the rules that the last flush ran on the issue. */
  Iterable<String> getLastProcessedRules(EntityId issueId);

  Set<BeforeWorkflowListener> getBeforeWorkflowListeners();

  void setBeforeWorkflowListeners(Set<BeforeWorkflowListener> listeners);

  Set<AfterWorkflowListener> getAfterWorkflowListeners();

  void setAfterWorkflowListeners(Set<AfterWorkflowListener> listeners);
}
