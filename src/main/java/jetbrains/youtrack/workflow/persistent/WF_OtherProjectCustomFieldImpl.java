/*
 * Resolves user-type values for project custom fields. A login is searched in the field's own
 * users bundle. A name is looked up among all user groups, and the field is not used at all.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.charisma.customfields.complex.user.UsersBundleImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"UnusedDeclaration", "Convert2Lambda", "Anonymous2MethodRef"})
public class WF_OtherProjectCustomFieldImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "WF_OtherProjectCustomField";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    return super._constructor(_entityType_);
  }

  private static Entity constructor() {
    return ((WF_OtherProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  @Nullable
  public static Entity findValueByLogin(String login, Entity field) {
    // Reads the field's "bundle" link twice: once to choose the UsersBundle implementation and
    // once as the bundle to search. The login is then matched as an element name.
    return ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "bundle"), "UsersBundle")).findElementByName(login, AssociationSemantics.getToOne(field, "bundle"));
  }

  @Nullable
  public static Entity findValueByName(String name, Entity field) {
    // The field argument is ignored, so a group that exists anywhere is returned, whether or not
    // the field's bundle holds it.
    return UserGroupImpl.findUserGroup(name);
  }

}
