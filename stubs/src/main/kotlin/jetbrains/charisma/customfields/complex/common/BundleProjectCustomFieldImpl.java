// Stand-in for the host's bundle fields of projects (legacy persistent class of
// "BundleProjectCustomField"); see README, "Stand-ins".
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BundleProjectCustomFieldImpl extends BasePersistentClassImpl {
  private static final String __ENTITY_TYPE__ = "BundleProjectCustomField";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /** The bundle the field takes its values from. */
  public Entity getBundle(Entity field) {
    return field.getLink("bundle");
  }
}
