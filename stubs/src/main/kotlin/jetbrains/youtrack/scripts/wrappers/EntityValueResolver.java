// Stand-in for the host's script wrappers: the resolver of values that are entities of one type
// (optionally of one project): their properties, the entities scripts name by a string, and the
// conversion to and from script values; see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.ValueResolver;

public class EntityValueResolver implements TypedValueResolver, ValueResolver {
  private final IterableWrapperFactory iterableWrapperFactory;
  private final Entity project;
  private final String typeName;
  private final boolean multiple;
  private final EnumReferenceResolver<?> enumReferenceResolver;

  public EntityValueResolver(IterableWrapperFactory iterableWrapperFactory, Entity project, String typeName, boolean multiple, EnumReferenceResolver<?> enumReferenceResolver) {
    this.iterableWrapperFactory = iterableWrapperFactory;
    this.project = project;
    this.typeName = typeName;
    this.multiple = multiple;
    this.enumReferenceResolver = enumReferenceResolver;
  }

  public IterableWrapperFactory getIterableWrapperFactory() {
    return iterableWrapperFactory;
  }

  public Entity getProject() {
    return project;
  }

  public EnumReferenceResolver<?> getEnumReferenceResolver() {
    return enumReferenceResolver;
  }

  public Class<?> getType() {
    return multiple ? Iterable.class : Entity.class;
  }

  public String getTypeName() {
    return typeName;
  }

  public boolean isPrimitive() {
    return false;
  }

  public boolean isMultiple() {
    return multiple;
  }

  public PropertyValueResolver resolveProperty(String name) {
    return internalResolveProperty(getTypeName(), name);
  }

  protected PropertyValueResolver internalResolveProperty(String typeName, String name) {
    if (typeName == null || name == null) {
      return null;
    }
    return ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).getPropertyValueResolver(iterableWrapperFactory, project, typeName, name);
  }

  /**
   * The entity the string names: through the type's EnumReferenceResolver when there is one,
   * else the entity of the type (or a subtype) with that name; null if none.
   */
  public Object resolveEnumReference(String enumReference) {
    if (enumReference == null) {
      return null;
    }
    if (enumReferenceResolver != null) {
      return enumReferenceResolver.resolve(enumReference, project);
    }
    if (typeName == null) {
      return null;
    }
    for (Entity entity : QueryOperations.<Entity>queryGetAll(typeName)) {
      if (enumReference.equals(entity.getProperty("name"))) {
        return entity;
      }
    }
    return null;
  }

  public Object wrap(Object unwrappedValue) {
    return ValueResolverImpl.wrapValue(this, iterableWrapperFactory, unwrappedValue);
  }

  public Object unwrap(Object wrappedValue) {
    Object value = ValueResolverImpl.unwrapValue(wrappedValue);
    if (value instanceof String && typeName != null) {
      Object named = resolveEnumReference((String) value);
      return named != null ? named : value;
    }
    return value;
  }

  public Object wrapEntity(Entity entity) {
    return ValueResolverImpl.wrapEntityValue(iterableWrapperFactory, entity);
  }
}
