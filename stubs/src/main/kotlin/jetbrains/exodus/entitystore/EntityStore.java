// Stand-in for the host's data store; see README, "Stand-ins".
package jetbrains.exodus.entitystore;

public interface EntityStore {
  StoreTransaction getCurrentTransaction();
}
