// Stand-in for the host's data store: an entity iterable over a list computed on each iteration.
package jetbrains.exodus.entitystore.iterate;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;

/**
 * Unlike the abstract, transaction-bound Xodus class, this stub re-runs the supplier on every
 * iterator, size, isEmpty and getFirst call.
 */
public class EntityIterableBase implements EntityIterable {
  public static final EntityIterableBase EMPTY = new EntityIterableBase(Collections::emptyList);

  private final Supplier<List<Entity>> source;

  public EntityIterableBase(Supplier<List<Entity>> source) {
    this.source = source;
  }

  public List<Entity> toList() {
    return source.get();
  }

  public Iterator<Entity> iterator() {
    return source.get().iterator();
  }

  public long size() {
    return source.get().size();
  }

  public boolean isEmpty() {
    return source.get().isEmpty();
  }

  public Entity getFirst() {
    List<Entity> all = source.get();
    return all.isEmpty() ? null : all.get(0);
  }
}
