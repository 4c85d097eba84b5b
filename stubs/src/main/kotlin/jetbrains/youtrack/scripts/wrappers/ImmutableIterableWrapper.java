// Stand-in for the host's script wrappers: a read-only collection for scripts (the values are
// read when first used); see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import java.util.ArrayList;
import java.util.List;

import jetbrains.youtrack.api.workflow.wrappers.ValueResolver;

public class ImmutableIterableWrapper extends AbstractWorkflowSequence {
  private final ValueResolver resolver;
  private final Iterable<?> source;
  private List<Object> items;

  public ImmutableIterableWrapper(ValueResolver resolver, Iterable<?> items) {
    this.resolver = resolver;
    this.source = items;
  }

  @Override
  protected List<Object> items() {
    if (items == null) {
      List<Object> list = new ArrayList<Object>();
      if (source != null) {
        for (Object item : source) {
          list.add(item);
        }
      }
      items = list;
    }
    return items;
  }

  @Override
  public ValueResolver getResolver() {
    return resolver;
  }
}
