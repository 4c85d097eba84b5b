// Stand-in for the host's script wrappers: the resolver of a plain property of an entity (summary,
// created...), stored under its db name; see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import java.util.Collections;

import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence;

/**
 * Reads and writes one plain property stored under dbName: reads wrap the raw value, while writes
 * unwrap to the type's stored form, delete on null and throw on non-Comparable. Added and removed
 * links are always empty, and every access check passes.
 */
public class PredefinedSimpleFieldValueResolver extends SimpleValueResolver implements PropertyValueResolver {
  private final String dbName;

  public PredefinedSimpleFieldValueResolver(IterableWrapperFactory iterableWrapperFactory, SimplePropertyMetaDataImpl metaData, String dbName) {
    this(iterableWrapperFactory, YPrimitiveType.getPrimitiveTypeName(metaData.getPrimitiveType()), dbName);
  }

  protected PredefinedSimpleFieldValueResolver(IterableWrapperFactory iterableWrapperFactory, String typeName, String dbName) {
    super(iterableWrapperFactory, typeName);
    this.dbName = dbName;
  }

  public Class<?> getType() {
    return Comparable.class;
  }

  public String getPropertyName() {
    return dbName;
  }

  public Object get(Entity entity) {
    return wrap(entity.getProperty(dbName));
  }

  public boolean has(Entity entity) {
    return entity.getProperty(dbName) != null;
  }

  public void set(Entity entity, Object value) {
    Object stored = unwrap(value);
    if (stored == null) {
      entity.deleteProperty(dbName);
    } else if (stored instanceof Comparable) {
      entity.setProperty(dbName, (Comparable) stored);
    } else {
      throw new IllegalArgumentException("Can't set " + dbName + " to " + value);
    }
  }

  public Object getOldValue(TransientEntity entity) {
    return wrap(entity.getOldProperty(dbName));
  }

  public boolean isChanged(TransientEntity entity) {
    return entity.hasChanges(dbName);
  }

  public WorkflowSequence getAddedLinks(TransientEntity entity) {
    return new ImmutableIterableWrapper(this, Collections.emptyList());
  }

  public WorkflowSequence getRemovedLinks(TransientEntity entity) {
    return new ImmutableIterableWrapper(this, Collections.emptyList());
  }

  public boolean isAccessible(Entity entity, Entity user, boolean write) {
    return true;
  }
}
