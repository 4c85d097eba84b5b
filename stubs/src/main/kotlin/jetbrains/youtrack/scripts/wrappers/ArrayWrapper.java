// Stand-in for the host's script wrappers: an array (or any collection; null is empty) as a
// read-only script collection; see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jetbrains.youtrack.api.workflow.wrappers.ValueResolver;

public class ArrayWrapper extends AbstractWorkflowSequence {
  private final List<Object> items;
  private final ValueResolver resolver = new ValueResolverImpl(null);

  public ArrayWrapper(Object array) {
    List<Object> list = new ArrayList<Object>();
    if (array instanceof Object[]) {
      Collections.addAll(list, (Object[]) array);
    } else if (array instanceof Iterable) {
      for (Object item : (Iterable<?>) array) {
        list.add(item);
      }
    } else if (array != null) {
      list.add(array);
    }
    this.items = Collections.unmodifiableList(list);
  }

  @Override
  protected List<Object> items() {
    return items;
  }

  @Override
  public ValueResolver getResolver() {
    return resolver;
  }
}
