// Stand-in for the host's workflow API: what the host asks of the workflow plug-in when a project
// is created; see README, "Stand-ins".
package jetbrains.youtrack.api.workflow;

import jetbrains.exodus.entitystore.Entity;

public interface WorkflowProvider {
  void attachAutoAttachedWorkflows(Entity project);
}
