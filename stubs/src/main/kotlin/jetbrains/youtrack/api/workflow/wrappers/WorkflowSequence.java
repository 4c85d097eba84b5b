// Stand-in for the host's workflow API: a collection as scripts see it; see README, "Stand-ins".
package jetbrains.youtrack.api.workflow.wrappers;

public interface WorkflowSequence extends Iterable<Object> {
  boolean isNotEmpty();
}
