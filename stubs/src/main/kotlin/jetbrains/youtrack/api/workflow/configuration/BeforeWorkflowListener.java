// Stand-in for the host's workflow API: a hook the workflow calls for each issue before it runs
// the issue's rules; see README, "Stand-ins".
package jetbrains.youtrack.api.workflow.configuration;

import jetbrains.exodus.entitystore.Entity;

public interface BeforeWorkflowListener {
  void beforeWorkflow(Entity issue);
}
