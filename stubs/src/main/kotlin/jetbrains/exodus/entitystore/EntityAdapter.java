// Stand-in for the host's data store: a per-entity-type listener whose callbacks the flush calls.
package jetbrains.exodus.entitystore;

public class EntityAdapter<T extends Entity> {
  public void addedSyncBeforeConstraints(T added) {
  }

  public void addedSync(T added) {
  }

  public void addedAsync(T added) {
  }

  public void updatedSyncBeforeConstraints(T old, T current) {
  }

  public void updatedSync(T old, T current) {
  }

  public void updatedAsync(T old, T current) {
  }

  public void removedSyncBeforeConstraints(T removed) {
  }

  public void removedSync(T removed) {
  }

  public void removedAsync(T removed) {
  }
}
