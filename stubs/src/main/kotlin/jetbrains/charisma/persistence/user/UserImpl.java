// Stand-in for the host's users (legacy persistent class of "User"): lookup, shown names and
// permission checks; see README, "Stand-ins".
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.persistent.XdUser;

public class UserImpl extends BasePersistentClassImpl {
  private static final String __ENTITY_TYPE__ = "User";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /** The user with this login (ignoring case), or null. */
  public static Entity findUser(String login) {
    XdUser user = XdUser.Companion.findUser(login);
    return user == null ? null : user.getEntity();
  }

  /** The full name, or the login when there is none. */
  public String getVisibleName(Entity user) {
    return new XdUser(user).getVisibleName();
  }

  /** E.g. "Jane Doe (jane, jane@example.com)". */
  public String getVisibleNameWithLoginAndEmail(Entity user) {
    XdUser xdUser = new XdUser(user);
    String email = xdUser.getEmail();
    return xdUser.getVisibleName() + " (" + xdUser.getLogin() + (email == null || email.isEmpty() ? "" : ", " + email) + ")";
  }

  /** Whether the user has the permission (in some project, for a project permission). */
  public boolean hasPermission(Permission permission, Entity user) {
    return user != null && new XdUser(user).hasPermission(permission, null);
  }

  /** Whether the user is one the system itself acts as. */
  public boolean isSystem(Entity user) {
    return false;
  }
}
