// Stand-in for the host's workflow API: reads, writes and tracks one property of an entity for scripts; see README, "Stand-ins".
package jetbrains.youtrack.api.workflow.wrappers;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;

public interface PropertyValueResolver extends TypedValueResolver, ValueResolver {
  Class<?> getType();

  String getPropertyName();

  /** The script view of the property's value. */
  Object get(Entity entity);

  boolean has(Entity entity);

  /** Stores a script value. */
  void set(Entity entity, Object value);

  /** The script view of the value before the current transaction. */
  Object getOldValue(TransientEntity entity);

  boolean isChanged(TransientEntity entity);

  WorkflowSequence getAddedLinks(TransientEntity entity);

  WorkflowSequence getRemovedLinks(TransientEntity entity);

  boolean isAccessible(Entity entity, Entity user, boolean write);
}
