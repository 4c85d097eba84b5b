// Stand-in for the host's user groups (legacy persistent class of "UserGroup"); see README,
// "Stand-ins".
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.persistent.XdUserGroup;

public class UserGroupImpl extends BasePersistentClassImpl {
  private static final String __ENTITY_TYPE__ = "UserGroup";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /** A new group with this name. */
  public static Entity constructor(String name) {
    Entity group = ((UserGroupImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    group.setProperty("name", name);
    return group;
  }

  /** The group with this name (ignoring case), or null. */
  public static Entity findUserGroup(String name) {
    XdUserGroup group = XdUserGroup.Companion.findByName(name);
    return group == null ? null : group.getEntity();
  }
}
