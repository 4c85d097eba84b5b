// Stand-in for the host's data store; see README, "Stand-ins".
package jetbrains.exodus.entitystore;

public interface StoreTransaction {
  EntityIterable getSingletonIterable(Entity entity);
}
