// Stand-in for the host's workflow API: a plug-in's resolver for one property of one entity type; see README, "Stand-ins".
package jetbrains.youtrack.api.workflow.wrappers;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.metadata.EntityMetaData;

public interface SpecificPropertyValueResolverFactory {
  String getTypeName();

  String getPropertyName();

  PropertyValueResolver create(IterableWrapperFactory iterableWrapperFactory, Entity project, EntityMetaData metaData, String propertyName);
}
