// Stand-in for the host's script wrappers: the resolver of an issue's custom field whose values
// are entities (bundle values, users); the values are the issue's links named by the prototype's
// id and are written through the prototype; names are looked up in the project field's bundle;
// see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import java.util.List;

import jetbrains.charisma.customfields.complex.common.XdBundle;
import jetbrains.charisma.customfields.complex.common.XdFieldBundle;
import jetbrains.charisma.customfields.complex.user.XdUserBundle;
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype;
import jetbrains.charisma.customfields.persistence.XdProjectCustomField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.metadata.AssociationEndMetaData;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.persistent.XdIssue;
import jetbrains.youtrack.persistent.XdProject;

import kotlinx.dnq.XdEntity;
import kotlinx.dnq.XdModel;

public class CustomReferenceFieldValueResolver extends ReferencePropertyValueResolver {
  private final Entity prototype;

  public CustomReferenceFieldValueResolver(IterableWrapperFactory iterableWrapperFactory, AssociationEndMetaData associationEndMetaData, Entity project, Entity prototype, EnumReferenceResolver<?> enumReferenceResolver) {
    super(iterableWrapperFactory, project, associationEndMetaData, enumReferenceResolver);
    this.prototype = prototype;
  }

  /** The custom field prototype. */
  public Entity getPrototype() {
    return prototype;
  }

  private XdCustomFieldPrototype xdPrototype() {
    return new XdCustomFieldPrototype(prototype);
  }

  @Override
  public String getPropertyName() {
    return xdPrototype().getName();
  }

  @Override
  protected String getLinkName() {
    return prototype.toIdString();
  }

  @Override
  protected void write(Entity entity, List<Entity> targets) {
    if (!isMultiple() && targets.size() > 1) {
      throw new IllegalArgumentException(getPropertyName() + " takes one value");
    }
    xdPrototype().setValue((XdIssue) XdModel.INSTANCE.wrap(entity), isMultiple() ? targets : (targets.isEmpty() ? null : targets.get(0)));
  }

  /** The value of the project field's bundle with the name (a user by login), else as the type resolves it. */
  @Override
  public Object resolveEnumReference(String enumReference) {
    if (enumReference == null) {
      return null;
    }
    if (getProject() != null) {
      XdProjectCustomField field = xdPrototype().getProjectCustomField((XdProject) XdModel.INSTANCE.wrap(getProject()));
      XdBundle bundle = field == null ? null : field.getBundle();
      if (bundle instanceof XdFieldBundle) {
        XdEntity element = ((XdFieldBundle) bundle).findElement(enumReference);
        return element == null ? null : element.getEntity();
      }
      if (bundle instanceof XdUserBundle) {
        XdEntity user = ((XdUserBundle) bundle).findUser(enumReference);
        return user == null ? null : user.getEntity();
      }
    }
    return super.resolveEnumReference(enumReference);
  }
}
