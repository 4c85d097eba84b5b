// Stand-in for the host's workflow API: wraps a collection as a read-only script sequence; see README, "Stand-ins".
package jetbrains.youtrack.api.workflow.wrappers;

public interface ImmutableWrapperUtil {
  WorkflowSequence wrapImmutable(ValueResolver resolver, Iterable iterable);
}
