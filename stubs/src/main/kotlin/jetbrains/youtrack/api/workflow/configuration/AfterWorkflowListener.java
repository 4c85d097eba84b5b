// Stand-in for the host's workflow API: a hook the workflow calls for each issue after it ran the
// issue's rules; see README, "Stand-ins".
package jetbrains.youtrack.api.workflow.configuration;

import jetbrains.exodus.entitystore.Entity;

public interface AfterWorkflowListener {
  void afterWorkflow(Entity issue);
}
