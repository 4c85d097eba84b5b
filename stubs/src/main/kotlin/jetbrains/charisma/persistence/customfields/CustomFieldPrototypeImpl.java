// Stand-in for the host's field prototypes (legacy persistent class of "CustomFieldPrototype");
// see README, "Stand-ins".
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype;
import jetbrains.charisma.customfields.persistence.XdProjectCustomField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.persistent.XdProject;

public class CustomFieldPrototypeImpl extends BasePersistentClassImpl {
  private static final String __ENTITY_TYPE__ = "CustomFieldPrototype";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /** The prototype with this name, or null. */
  public static Entity findPrototype(String name) {
    XdCustomFieldPrototype prototype = XdCustomFieldPrototype.Companion.findPrototype(name);
    return prototype == null ? null : prototype.getEntity();
  }

  /** The prototype with this name, else with this localized name, or null. */
  public static Entity findByNameOrLocalizedName(String name) {
    XdCustomFieldPrototype prototype = XdCustomFieldPrototype.Companion.findByNameOrLocalizedName(name);
    return prototype == null ? null : prototype.getEntity();
  }

  /** The field of the prototype attached to the project, or null. */
  public Entity getProjectCustomField(Entity project, Entity prototype) {
    XdProjectCustomField field = new XdCustomFieldPrototype(prototype).getProjectCustomField(new XdProject(project));
    return field == null ? null : field.getEntity();
  }
}
