// Stand-in for the host's data store: a lazily evaluated sequence of entities.
package jetbrains.exodus.entitystore;

public interface EntityIterable extends Iterable<Entity> {
  long size();

  boolean isEmpty();

  Entity getFirst();
}
