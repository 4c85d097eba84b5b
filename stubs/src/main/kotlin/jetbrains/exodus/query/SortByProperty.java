// Stand-in for the host's data store: orders by a property (entities without it last), after the
// optional source condition.
package jetbrains.exodus.query;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;

public class SortByProperty extends NodeBase {
  private final NodeBase source;
  private final String property;
  private final boolean ascending;

  public SortByProperty(NodeBase source, String property, boolean ascending) {
    this.source = source;
    this.property = property;
    this.ascending = ascending;
  }

  @Override
  public boolean matches(Entity entity) {
    return source == null || source.matches(entity);
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<Entity> apply(String entityType, Iterable<Entity> entities) {
    List<Entity> result = new ArrayList<>(source == null ? toList(entities) : source.apply(entityType, entities));
    Comparator<Comparable> order = Comparator.nullsLast(ascending ? Comparator.<Comparable>naturalOrder() : Comparator.<Comparable>reverseOrder());
    result.sort(Comparator.comparing(e -> e.getProperty(property), order));
    return result;
  }

  private static List<Entity> toList(Iterable<Entity> entities) {
    List<Entity> list = new ArrayList<>();
    entities.forEach(list::add);
    return list;
  }
}
