// Stand-in for the host's workflow API: converts between stored values and the values scripts see; see README, "Stand-ins".
package jetbrains.youtrack.api.workflow.wrappers;

import jetbrains.exodus.entitystore.Entity;

public interface ValueResolver {
  /** The script view of a stored value (entities become wrappers, collections sequences). */
  Object wrap(Object unwrappedValue);

  /** The stored value behind a script value. */
  Object unwrap(Object wrappedValue);

  Object wrapEntity(Entity entity);

  PropertyValueResolver resolveProperty(String name);
}
