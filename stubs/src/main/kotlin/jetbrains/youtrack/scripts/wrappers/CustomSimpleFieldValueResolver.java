// Stand-in for the host's script wrappers: the resolver of an issue's simple custom field (string,
// number, date, period): a plain property of the issue, named by the prototype's id and written
// through the prototype; see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.persistent.XdIssue;

import kotlinx.dnq.XdModel;

public class CustomSimpleFieldValueResolver extends PredefinedSimpleFieldValueResolver {
  private final Entity prototype;

  public CustomSimpleFieldValueResolver(IterableWrapperFactory iterableWrapperFactory, Entity prototype) {
    super(iterableWrapperFactory, new XdCustomFieldPrototype(prototype).getType().getValueType(), prototype.toIdString());
    this.prototype = prototype;
  }

  @Override
  public String getPropertyName() {
    return new XdCustomFieldPrototype(prototype).getName();
  }

  @Override
  public void set(Entity entity, Object value) {
    new XdCustomFieldPrototype(prototype).setValue((XdIssue) XdModel.INSTANCE.wrap(entity), unwrap(value));
  }
}
