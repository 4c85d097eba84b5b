// Stand-in for the host's script wrappers: the resolver of an issue's simple custom field (string,
// number, date, period): the issue's property named by the prototype's id, written through the
// prototype; see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import java.util.Collections;

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence;
import jetbrains.youtrack.persistent.XdIssue;

import kotlinx.dnq.XdModel;

public class CustomSimpleFieldValueResolver extends SimpleValueResolver implements PropertyValueResolver {
  private final Entity prototype;

  public CustomSimpleFieldValueResolver(IterableWrapperFactory iterableWrapperFactory, Entity prototype) {
    super(iterableWrapperFactory, new XdCustomFieldPrototype(prototype).getType().getValueType());
    this.prototype = prototype;
  }

  public Entity getPrototype() {
    return prototype;
  }

  public Class<?> getType() {
    return Comparable.class;
  }

  public String getPropertyName() {
    return new XdCustomFieldPrototype(prototype).getName();
  }

  private String storedName() {
    return prototype.toIdString();
  }

  public Object get(Entity entity) {
    return wrap(entity.getProperty(storedName()));
  }

  public boolean has(Entity entity) {
    return entity.getProperty(storedName()) != null;
  }

  public void set(Entity entity, Object value) {
    new XdCustomFieldPrototype(prototype).setValue((XdIssue) XdModel.INSTANCE.wrap(entity), unwrap(value));
  }

  public Object getOldValue(TransientEntity entity) {
    return wrap(entity.getOldProperty(storedName()));
  }

  public boolean isChanged(TransientEntity entity) {
    return entity.hasChanges(storedName());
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
