// Stand-in for the host's system users (legacy persistent class of "SuperUser"); see README,
// "Stand-ins".
package jetbrains.charisma.persistence.user;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SuperUserImpl extends UserImpl {
  private static final String __ENTITY_TYPE__ = "SuperUser";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  public boolean isSystem(Entity user) {
    return true;
  }
}
