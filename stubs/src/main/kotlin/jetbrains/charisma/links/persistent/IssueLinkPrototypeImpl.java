// Stand-in for the host's issue link types (legacy persistent class of "IssueLinkPrototype"); see
// README, "Stand-ins".
package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.persistent.XdIssueLinkPrototype;

public class IssueLinkPrototypeImpl extends BasePersistentClassImpl {
  private static final String __ENTITY_TYPE__ = "IssueLinkPrototype";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /** The link type with this name, or null. */
  public static Entity find(String name) {
    XdIssueLinkPrototype prototype = XdIssueLinkPrototype.Companion.find(name);
    return prototype == null ? null : prototype.getEntity();
  }
}
