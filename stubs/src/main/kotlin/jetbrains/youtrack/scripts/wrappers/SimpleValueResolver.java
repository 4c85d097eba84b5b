// Stand-in for the host's script wrappers: the resolver of primitive values of a type (string,
// integer, date...); see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.ValueResolver;

public class SimpleValueResolver implements TypedValueResolver, ValueResolver {
  private final IterableWrapperFactory iterableWrapperFactory;
  private final String typeName;

  public SimpleValueResolver(IterableWrapperFactory iterableWrapperFactory, String typeName) {
    this.iterableWrapperFactory = iterableWrapperFactory;
    this.typeName = typeName;
  }

  public IterableWrapperFactory getIterableWrapperFactory() {
    return iterableWrapperFactory;
  }

  public String getTypeName() {
    return typeName;
  }

  public boolean isPrimitive() {
    return true;
  }

  public boolean isMultiple() {
    return false;
  }

  public PropertyValueResolver resolveProperty(String name) {
    return null;
  }

  public Object wrap(Object unwrappedValue) {
    return ValueResolverImpl.wrapValue(this, iterableWrapperFactory, unwrappedValue);
  }

  /** The stored value: numbers become the stored number type of the resolver's type. */
  public Object unwrap(Object wrappedValue) {
    return PrimitiveValues.toStored(ValueResolverImpl.unwrapValue(wrappedValue), typeName);
  }

  public Object wrapEntity(Entity entity) {
    return ValueResolverImpl.wrapEntityValue(iterableWrapperFactory, entity);
  }
}
