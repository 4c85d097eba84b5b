// Stand-in for the host's data store; see README, "Stand-ins".
package jetbrains.exodus.entitystore;

public interface EntityId extends Comparable<EntityId> {
  int getTypeId();

  long getLocalId();
}
