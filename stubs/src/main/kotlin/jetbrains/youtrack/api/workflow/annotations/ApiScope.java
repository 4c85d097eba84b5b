// Stand-in for the host's scripting API annotations: where an API member is published; see README, "Stand-ins".
package jetbrains.youtrack.api.workflow.annotations;

public enum ApiScope {
  WORKFLOW
}
