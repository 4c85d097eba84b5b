// Stand-in for the host's script wrappers: the resolver of a link of an entity (one or several
// entities): reads, writes, old values and the links added or removed in the transaction; see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.metadata.AssociationEndMetaData;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence;

/**
 * Reads and writes one link, handling single and multiple links alike as a list of targets. values
 * collects them. targets turns a script value (an entity, a string reference resolved through the
 * enum reference resolver, or an iterable of these) into such a list. write then replaces the link
 * with that list. Old values come from TransientEntityImpl when the entity is one, and otherwise
 * are the current links. Every access check passes.
 */
public class ReferencePropertyValueResolver extends EntityValueResolver implements PropertyValueResolver {
  private final String linkName;

  public ReferencePropertyValueResolver(IterableWrapperFactory iterableWrapperFactory, Entity project, AssociationEndMetaData associationEndMetaData, EnumReferenceResolver<?> enumReferenceResolver) {
    this(iterableWrapperFactory, project, associationEndMetaData == null ? null : associationEndMetaData.getName(),
        associationEndMetaData == null ? null : associationEndMetaData.getOppositeEntityMetaData().getType(),
        associationEndMetaData != null && associationEndMetaData.isMultiple(), enumReferenceResolver);
  }

  protected ReferencePropertyValueResolver(IterableWrapperFactory iterableWrapperFactory, Entity project, String linkName, String typeName, boolean multiple, EnumReferenceResolver<?> enumReferenceResolver) {
    super(iterableWrapperFactory, project, typeName, multiple, enumReferenceResolver);
    this.linkName = linkName;
  }

  /** The name of the link on the entity. */
  protected String getLinkName() {
    return linkName;
  }

  public String getPropertyName() {
    return linkName;
  }

  protected List<Entity> values(Entity entity) {
    List<Entity> result = new ArrayList<Entity>();
    if (isMultiple()) {
      for (Entity target : entity.getLinks(getLinkName())) {
        result.add(target);
      }
    } else {
      Entity target = entity.getLink(getLinkName());
      if (target != null) {
        result.add(target);
      }
    }
    return result;
  }

  public Object get(Entity entity) {
    if (isMultiple()) {
      List<Entity> values = values(entity);
      return getIterableWrapperFactory() != null ? getIterableWrapperFactory().getMutableIterableWrapper(entity, this, values) : new ImmutableIterableWrapper(this, values);
    }
    return wrapEntity(entity.getLink(getLinkName()));
  }

  public boolean has(Entity entity) {
    return !values(entity).isEmpty();
  }

  public void set(Entity entity, Object value) {
    write(entity, targets(unwrap(value)));
  }

  /** Makes the link hold exactly the targets. */
  protected void write(Entity entity, List<Entity> targets) {
    if (isMultiple()) {
      entity.deleteLinks(getLinkName());
      for (Entity target : targets) {
        entity.addLink(getLinkName(), target);
      }
    } else {
      if (targets.size() > 1) {
        throw new IllegalArgumentException(getPropertyName() + " takes one value");
      }
      entity.setLink(getLinkName(), targets.isEmpty() ? null : targets.get(0));
    }
  }

  protected List<Entity> targets(Object value) {
    if (value == null) {
      return Collections.emptyList();
    }
    List<Entity> result = new ArrayList<Entity>();
    for (Object item : value instanceof Iterable && !(value instanceof Entity) ? (Iterable<?>) value : Collections.singletonList(value)) {
      Object target = item instanceof String ? resolveEnumReference((String) item) : item;
      if (!(target instanceof Entity)) {
        throw new IllegalArgumentException("Can't set " + getPropertyName() + " to " + item);
      }
      result.add((Entity) target);
    }
    return result;
  }

  protected List<Entity> oldValues(TransientEntity entity) {
    if (entity instanceof TransientEntityImpl) {
      return ((TransientEntityImpl) entity).getOldLinks(getLinkName());
    }
    return values(entity);
  }

  public Object getOldValue(TransientEntity entity) {
    List<Entity> old = oldValues(entity);
    if (isMultiple()) {
      return new ImmutableIterableWrapper(this, old);
    }
    return old.isEmpty() ? null : wrapEntity(old.get(0));
  }

  public boolean isChanged(TransientEntity entity) {
    return entity.hasChanges(getLinkName());
  }

  public WorkflowSequence getAddedLinks(TransientEntity entity) {
    return new ImmutableIterableWrapper(this, entity.getAddedLinks(getLinkName()));
  }

  public WorkflowSequence getRemovedLinks(TransientEntity entity) {
    return new ImmutableIterableWrapper(this, entity.getRemovedLinks(getLinkName()));
  }

  public boolean isAccessible(Entity entity, Entity user, boolean write) {
    return true;
  }
}
