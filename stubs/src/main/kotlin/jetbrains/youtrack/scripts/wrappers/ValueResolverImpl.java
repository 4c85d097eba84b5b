// Stand-in for the host's script wrappers: converts between stored values and script values:
// entities become wrappers (issues IssueWrapper), collections sequences; see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.ValueResolver;
import jetbrains.youtrack.scripts.model.AbstractScriptingContext;
import jetbrains.youtrack.scripts.model.ScriptingContextHolder;

import kotlinx.dnq.XdEntity;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Converts between stored and script values when no type is known. wrapValue wraps entities and
 * non-array iterables and leaves other values as they are. unwrapValue reverses this recursively,
 * giving entities and lists. wrapEntityValue gives an IssueWrapper for Issue entities and a
 * PersistentEntityWrapper for other entities. Its context is the factory when the factory is a
 * scripting context, and otherwise the context held by the scriptingContextHolder bean, which may
 * be null.
 */
public class ValueResolverImpl implements ValueResolver {
  private final IterableWrapperFactory iterableWrapperFactory;

  public ValueResolverImpl(IterableWrapperFactory iterableWrapperFactory) {
    this.iterableWrapperFactory = iterableWrapperFactory;
  }

  public IterableWrapperFactory getIterableWrapperFactory() {
    return iterableWrapperFactory;
  }

  public Object wrap(Object value) {
    return wrapValue(this, iterableWrapperFactory, value);
  }

  public Object unwrap(Object value) {
    return unwrapValue(value);
  }

  public Object wrapEntity(Entity entity) {
    return wrapEntityValue(iterableWrapperFactory, entity);
  }

  /** No type is known here, so no property either. */
  public PropertyValueResolver resolveProperty(String name) {
    return null;
  }

  static Object wrapValue(ValueResolver resolver, IterableWrapperFactory factory, Object value) {
    if (value == null || value instanceof PersistentEntityWrapper || value instanceof AbstractWorkflowSequence) {
      return value;
    }
    if (value instanceof XdEntity) {
      return resolver.wrapEntity(((XdEntity) value).getEntity());
    }
    if (value instanceof Entity) {
      return resolver.wrapEntity((Entity) value);
    }
    if (value instanceof Iterable && !(value instanceof NativeArray)) {
      return new ImmutableIterableWrapper(resolver, (Iterable<?>) value);
    }
    return value;
  }

  /** The stored value behind a script value: wrappers give their entity, sequences and arrays lists. */
  static Object unwrapValue(Object value) {
    if (value == null || value == Undefined.instance) {
      return null;
    }
    if (value instanceof PersistentEntityWrapper) {
      return ((PersistentEntityWrapper) value).getEntity();
    }
    if (value instanceof AbstractWorkflowSequence) {
      return ((AbstractWorkflowSequence) value).toList();
    }
    if (value instanceof XdEntity) {
      return ((XdEntity) value).getEntity();
    }
    if (value instanceof Wrapper) {
      return unwrapValue(((Wrapper) value).unwrap());
    }
    if (value instanceof CharSequence) {
      return value.toString();
    }
    if (value instanceof Iterable && !(value instanceof Entity)) {
      List<Object> list = new ArrayList<Object>();
      for (Object item : (Iterable<?>) value) {
        list.add(unwrapValue(item));
      }
      return list;
    }
    return value;
  }

  /** Issues are IssueWrappers, other entities PersistentEntityWrappers, of the factory's (or the thread's) context. */
  static Object wrapEntityValue(IterableWrapperFactory factory, Entity entity) {
    if (entity == null) {
      return null;
    }
    AbstractScriptingContext context = factory instanceof AbstractScriptingContext ? (AbstractScriptingContext) factory : currentContext();
    if (DnqUtils._instanceOf(entity, "Issue")) {
      return new IssueWrapper(context, entity);
    }
    return new PersistentEntityWrapper(context, entity);
  }

  static AbstractScriptingContext currentContext() {
    ScriptingContextHolder holder = ServiceLocator.tryGetBean("scriptingContextHolder");
    return holder == null ? null : holder.get();
  }
}
