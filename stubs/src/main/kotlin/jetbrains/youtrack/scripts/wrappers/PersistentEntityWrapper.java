// Stand-in for the host's script wrappers: an entity as scripts see it. Its properties (custom
// fields of issues too) are read and written through the property resolvers of the
// "valueResolveUtil" bean; scripts use it like a JS object (entity.summary, entity['Fix versions'],
// entity.isChanged('State')) and call the @ApiMethod functions of its Xd class on it; see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.workflow.exceptions.UnknownFieldException;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.metadata.ModelMetaData;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.scripts.model.AbstractScriptingContext;
import jetbrains.youtrack.scripts.sandbox.ApiMember;
import jetbrains.youtrack.scripts.sandbox.ScriptingApi;

import org.mozilla.javascript.Scriptable;

public class PersistentEntityWrapper extends AbstractScriptable {
  /** The wrapper's own methods that scripts may call. */
  private static final Set<String> METHODS = new LinkedHashSet<String>(java.util.Arrays.asList(
      "get", "set", "has", "hasProperty", "isChanged", "getOldValue", "oldValue", "becomes", "added", "removed",
      "canBeReadBy", "canBeWrittenBy", "isNew", "isRemoved", "delete", "getString", "getNonLocalizedString", "setString", "invoke", "toString"));

  private final AbstractScriptingContext context;
  private final Entity entity;

  public PersistentEntityWrapper(AbstractScriptingContext context, Entity entity) {
    this.context = context;
    this.entity = entity;
  }

  public AbstractScriptingContext getContext() {
    return context;
  }

  public Entity getEntity() {
    return entity;
  }

  public Entity getOriginalEntity() {
    return entity;
  }

  public String getEntityType() {
    return getEntity().getType();
  }

  /** The project whose custom fields the entity has (none here). */
  protected Entity getProject() {
    return null;
  }

  /** The resolver of the property, or null if the entity has no such property. */
  protected PropertyValueResolver resolve(String name) {
    ModelMetaData.getInstance().getOrCreate(getEntityType());
    ValueResolveUtil util = ServiceLocator.getBean("valueResolveUtil");
    return util.getPropertyValueResolver(context, getProject(), getEntityType(), name);
  }

  protected PropertyValueResolver requireResolver(String name) {
    PropertyValueResolver resolver = resolve(name);
    if (resolver == null) {
      throw new UnknownFieldException(getEntityType(), name);
    }
    return resolver;
  }

  private TransientEntity transientEntity() {
    return (TransientEntity) getEntity();
  }

  public boolean hasProperty(String name) {
    return resolve(name) != null;
  }

  /** The script value of the property. */
  public Object get(String propertyName) {
    return requireResolver(propertyName).get(getEntity());
  }

  public PersistentEntityWrapper set(String propertyName, Object value) {
    requireResolver(propertyName).set(getEntity(), value);
    return this;
  }

  public boolean has(String propertyName) {
    PropertyValueResolver resolver = resolve(propertyName);
    return resolver != null && resolver.has(getEntity());
  }

  public boolean isChanged(String name) {
    return requireResolver(name).isChanged(transientEntity());
  }

  public Object getOldValue(String name) {
    return requireResolver(name).getOldValue(transientEntity());
  }

  /** The property changed in the transaction and now has the value. */
  public boolean becomes(String propertyName, Object value) {
    return isChanged(propertyName) && sameValue(get(propertyName), value);
  }

  public Object added(String propertyName) {
    return requireResolver(propertyName).getAddedLinks(transientEntity());
  }

  public Object removed(String propertyName) {
    return requireResolver(propertyName).getRemovedLinks(transientEntity());
  }

  public boolean canBeReadBy(String fieldName, Object user) {
    return requireResolver(fieldName).isAccessible(getEntity(), asEntity(user), false);
  }

  public boolean canBeWrittenBy(String fieldName, Object user) {
    return requireResolver(fieldName).isAccessible(getEntity(), asEntity(user), true);
  }

  public boolean isNew() {
    return transientEntity().isNew();
  }

  public boolean isRemoved() {
    return transientEntity().isRemoved();
  }

  public void delete() {
    EntityOperations.remove(getEntity());
  }

  /** Calls an @ApiMethod function of the entity's Xd class (or a supertype's) with the entity as receiver. */
  public Object invoke(String methodName, Object... args) {
    ApiMember member = ScriptingApi.INSTANCE.instanceMethods(getEntityType()).get(methodName);
    if (member == null) {
      throw new IllegalArgumentException("Entity of type " + getEntityType() + " has no method " + methodName);
    }
    return new ValueResolverImpl(context).wrap(ScriptingApi.INSTANCE.invoke(getEntity(), member, args));
  }

  public Object invoke(String methodName) {
    return invoke(methodName, new Object[0]);
  }

  public boolean hasMethod(String methodName) {
    return ScriptingApi.INSTANCE.instanceMethods(getEntityType()).containsKey(methodName);
  }

  public Iterable<String> getAccessibleMethods() {
    return new ArrayList<String>(ScriptingApi.INSTANCE.instanceMethods(getEntityType()).keySet());
  }

  /** The properties and links the entity has a value of, by the names scripts use. */
  public Iterable<String> getAccessibleProperties() {
    Set<String> names = new LinkedHashSet<String>();
    names.addAll(getEntity().getPropertyNames());
    names.addAll(getEntity().getLinkNames());
    List<String> result = new ArrayList<String>();
    for (String name : names) {
      if (hasProperty(name)) {
        result.add(name);
      }
    }
    return result;
  }

  /** The value as text, localized names preferred. */
  public String getString(String name) {
    return presentation(get(name), true);
  }

  public String getNonLocalizedString(String name) {
    return presentation(get(name), false);
  }

  /** Sets the property from text: a number, a date in millis... or the name of an entity value. */
  public void setString(String fieldName, String value) {
    PropertyValueResolver resolver = requireResolver(fieldName);
    if (value == null || resolver.isPrimitive()) {
      resolver.set(getEntity(), value);
      return;
    }
    Object named = resolver instanceof EntityValueResolver ? ((EntityValueResolver) resolver).resolveEnumReference(value) : null;
    if (named == null) {
      throw new IllegalArgumentException("There is no " + value + " for " + fieldName);
    }
    resolver.set(getEntity(), resolver.isMultiple() ? Collections.singletonList(named) : named);
  }

  static String presentation(Object value, boolean localized) {
    if (value == null) {
      return null;
    }
    if (value instanceof PersistentEntityWrapper) {
      return ((PersistentEntityWrapper) value).presentation(localized);
    }
    if (value instanceof Iterable && !(value instanceof Entity)) {
      StringBuilder sb = new StringBuilder();
      for (Object item : (Iterable<?>) value) {
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append(presentation(item, localized));
      }
      return sb.toString();
    }
    return value.toString();
  }

  /** The entity's localized name, name, full name or login, whichever it has first. */
  protected String presentation(boolean localized) {
    for (String property : localized ? new String[]{"localizedName", "name", "fullName", "login"} : new String[]{"name", "fullName", "login"}) {
      Object value = getEntity().getProperty(property);
      if (value != null && !value.toString().isEmpty()) {
        return value.toString();
      }
    }
    return getEntity().toIdString();
  }

  private static Entity asEntity(Object user) {
    Object value = ValueResolverImpl.unwrapValue(user);
    return value instanceof Entity ? (Entity) value : null;
  }

  /** Equal entities, equal numbers (any number type), equal texts or equal collections of those. */
  static boolean sameValue(Object a, Object b) {
    Object x = ValueResolverImpl.unwrapValue(a);
    Object y = ValueResolverImpl.unwrapValue(b);
    if (x instanceof Number && y instanceof Number) {
      return ((Number) x).doubleValue() == ((Number) y).doubleValue();
    }
    if (x instanceof Entity && y instanceof String) {
      return y.equals(((Entity) x).getProperty("name")) || y.equals(((Entity) x).getProperty("login"));
    }
    if (x instanceof List && y instanceof List) {
      return new LinkedHashSet<Object>((List<?>) x).equals(new LinkedHashSet<Object>((List<?>) y));
    }
    if (x instanceof List && !(y instanceof List) && ((List<?>) x).size() == 1) {
      return sameValue(((List<?>) x).get(0), y);
    }
    return Objects.equals(x, y);
  }

  /** Members for scripts: the wrapper's methods, then the entity's properties, then its API methods. */
  @Override
  protected Object getMember(final String name, Scriptable scope) {
    if (METHODS.contains(name)) {
      return function(name, args -> callMethod(name, args));
    }
    if (hasProperty(name)) {
      return get(name);
    }
    Object extra = extraMember(name);
    if (extra != NOT_FOUND) {
      return extra;
    }
    if (hasMethod(name)) {
      return function(name, args -> invoke(name, args));
    }
    return NOT_FOUND;
  }

  /** Members a subclass adds for scripts (NOT_FOUND: none). */
  protected Object extraMember(String name) {
    return NOT_FOUND;
  }

  @Override
  protected void putMember(String name, Object value) {
    set(name, value);
  }

  private Object arg(Object[] args, int i) {
    return i < args.length ? args[i] : null;
  }

  private String stringArg(Object[] args, int i) {
    Object value = arg(args, i);
    return value == null ? null : value.toString();
  }

  private Object callMethod(String name, Object[] args) {
    switch (name) {
      case "get":
        return get(stringArg(args, 0));
      case "set":
        return set(stringArg(args, 0), arg(args, 1));
      case "has":
        return has(stringArg(args, 0));
      case "hasProperty":
        return hasProperty(stringArg(args, 0));
      case "isChanged":
        return isChanged(stringArg(args, 0));
      case "getOldValue":
      case "oldValue":
        return getOldValue(stringArg(args, 0));
      case "becomes":
        return becomes(stringArg(args, 0), arg(args, 1));
      case "added":
        return added(stringArg(args, 0));
      case "removed":
        return removed(stringArg(args, 0));
      case "canBeReadBy":
        return canBeReadBy(stringArg(args, 0), arg(args, 1));
      case "canBeWrittenBy":
        return canBeWrittenBy(stringArg(args, 0), arg(args, 1));
      case "isNew":
        return isNew();
      case "isRemoved":
        return isRemoved();
      case "delete":
        delete();
        return null;
      case "getString":
        return getString(stringArg(args, 0));
      case "getNonLocalizedString":
        return getNonLocalizedString(stringArg(args, 0));
      case "setString":
        setString(stringArg(args, 0), stringArg(args, 1));
        return null;
      case "invoke":
        Object[] rest = new Object[Math.max(0, args.length - 1)];
        System.arraycopy(args, Math.min(1, args.length), rest, 0, rest.length);
        return invoke(stringArg(args, 0), rest);
      default:
        return toString();
    }
  }

  @Override
  protected Object[] memberIds() {
    List<Object> ids = new ArrayList<Object>();
    for (String name : getAccessibleProperties()) {
      ids.add(name);
    }
    return ids.toArray();
  }

  @Override
  public String getClassName() {
    return getEntityType();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PersistentEntityWrapper && Objects.equals(getEntity(), ((PersistentEntityWrapper) o).getEntity());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getEntity());
  }

  @Override
  public String toString() {
    return presentation(true);
  }
}
