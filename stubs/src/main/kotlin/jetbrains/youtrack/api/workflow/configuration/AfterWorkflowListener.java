// Stand-in for the host's workflow API: the type of the hooks held by the workflow issue listener
// (no member is called by the module); see README, "Stand-ins".
package jetbrains.youtrack.api.workflow.configuration;

public interface AfterWorkflowListener {
}
