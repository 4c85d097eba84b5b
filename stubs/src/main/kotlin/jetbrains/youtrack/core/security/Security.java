// Stand-in for the host's security service (bean "security"): role checks over the users, groups
// and role grants of the store; see README, "Stand-ins".
package jetbrains.youtrack.core.security;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.persistent.XdProject;
import jetbrains.youtrack.persistent.XdUser;

public class Security {
  /** Whether the user holds the role anywhere (globally or in some project). */
  public boolean hasRole(Entity user, String roleName) {
    return user != null && new XdUser(user).hasRole(roleName, null);
  }

  /** Whether the user holds the role globally or in the project (any project when it is null). */
  public boolean hasRole(Entity user, Entity project, String roleName) {
    return user != null && new XdUser(user).hasRole(roleName, project == null ? null : new XdProject(project));
  }

  public boolean hasPermission(Entity user, Permission permission, Entity project) {
    return user != null && new XdUser(user).hasPermission(permission, project == null ? null : new XdProject(project));
  }
}
