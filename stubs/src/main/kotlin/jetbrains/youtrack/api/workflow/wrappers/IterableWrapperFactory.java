// Stand-in for the host's workflow API: makes the script view of a multi-valued property whose
// changes are applied later (the scripting context is one); see README, "Stand-ins".
package jetbrains.youtrack.api.workflow.wrappers;

import jetbrains.exodus.entitystore.Entity;

public interface IterableWrapperFactory {
  WorkflowSequence getMutableIterableWrapper(Entity owner, ValueResolver resolver, Iterable<?> items);
}
