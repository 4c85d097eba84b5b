// Stand-in for the host's data store: what the current transaction changed so far.
package jetbrains.exodus.database;

import java.util.Set;

public interface TransientChangesTracker {
  Set<TransientEntity> getChangedEntities();

  Set<String> getAffectedEntityTypes();

  Set<TransientEntityChange> getChangesDescription();
}
