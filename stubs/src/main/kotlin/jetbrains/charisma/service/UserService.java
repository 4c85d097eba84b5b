// Stand-in for the host's user service: bean "userService"; see README, "Stand-ins".
package jetbrains.charisma.service;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;

public class UserService {
  public static final String ROOT_LOGIN = "root";

  /**
   * The administrator account, the user with login "root" (null if there is none).
   */
  public Entity getRoot() {
    return UserImpl.findUser(ROOT_LOGIN);
  }
}
