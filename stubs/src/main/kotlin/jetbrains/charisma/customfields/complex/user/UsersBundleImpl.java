// Stand-in for the host's users bundles (legacy persistent class of "UsersBundle"); see README,
// "Stand-ins".
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.persistent.XdUser;

public class UsersBundleImpl extends BasePersistentClassImpl {
  private static final String __ENTITY_TYPE__ = "UsersBundle";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /** The user of the bundle (an individual or a member of one of its groups) with this login, or null. */
  public Entity findElementByName(String login, Entity bundle) {
    XdUser user = new XdUserBundle(bundle).findUser(login);
    return user == null ? null : user.getEntity();
  }
}
