// Stand-in for the host's data store: an entity as a transaction sees it; see README, "Stand-ins".
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;

public interface TransientEntity extends Entity {
  boolean isNew();

  boolean isSaved();

  boolean isRemoved();

  Entity getPersistentEntity();

  boolean hasChanges();

  boolean hasChanges(String property);

  boolean hasChangesExcepting(String[] properties);

  /** The value the property had before the current transaction changed it. */
  Comparable getOldProperty(String name);

  EntityIterable getAddedLinks(String name);

  EntityIterable getRemovedLinks(String name);
}
