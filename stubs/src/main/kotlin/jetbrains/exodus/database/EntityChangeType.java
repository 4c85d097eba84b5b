// Stand-in for the host's data store; see README, "Stand-ins".
package jetbrains.exodus.database;

public enum EntityChangeType {
  ADD, UPDATE, REMOVE
}
