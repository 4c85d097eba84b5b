// Stand-in for the host's script wrappers: the resolvers scripts read and write entities through
// (bean "valueResolveUtil", implemented by the plug-in); see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import jetbrains.charisma.persistence.customfields.meta.YTypeReference;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.metadata.AssociationEndMetaData;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.ValueResolver;

public interface ValueResolveUtil {
  TypedValueResolver getTypedValueResolver(IterableWrapperFactory iterableWrapperFactory, YTypeReference typeReference);

  EntityValueResolver getEntityValueResolver(IterableWrapperFactory iterableWrapperFactory, String typeName, boolean isMultiple);

  EntityValueResolver getProjectEntityValueResolver(IterableWrapperFactory iterableWrapperFactory, Entity project, String typeName, boolean isMultiple);

  ValueResolver getValueResolver(IterableWrapperFactory iterableWrapperFactory);

  /** The resolver of the property of entities of the type (custom fields in the project), or null. */
  PropertyValueResolver getPropertyValueResolver(IterableWrapperFactory iterableWrapperFactory, Entity project, String entityType, String propertyName);

  EnumReferenceResolver<?> getEnumReferenceResolver(AssociationEndMetaData associationEndMetaData);

  Entity findProjectCustomField(Entity project, String fieldName);
}
