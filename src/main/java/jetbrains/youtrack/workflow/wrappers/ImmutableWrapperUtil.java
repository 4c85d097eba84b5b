/*
 * Implements the workflow API's immutable-wrapping hook by handing the resolver and iterable to a
 * new ImmutableIterableWrapper, which is returned as the sequence.
 */
package jetbrains.youtrack.workflow.wrappers;

import jetbrains.youtrack.api.workflow.wrappers.ValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence;
import jetbrains.youtrack.scripts.wrappers.ImmutableIterableWrapper;

public class ImmutableWrapperUtil implements jetbrains.youtrack.api.workflow.wrappers.ImmutableWrapperUtil {
    public WorkflowSequence wrapImmutable(ValueResolver resolver, Iterable iterable) {
        return new ImmutableIterableWrapper(resolver, iterable);
    }
}
