// Stand-in for the host's user registration; see README, "Stand-ins".
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserUtil {
  /**
   * The user with this login; made when there is none, with the email (when not empty), the
   * password (stored hashed) and the full name. The last argument (the user's external details) is
   * not kept by the stand-in.
   */
  public static Entity findOrCreateAndImport(String login, String email, String password, String fullName, Object details) {
    Entity user = UserImpl.findUser(login);
    if (user != null) {
      return user;
    }
    user = DnqUtils.getCurrentTransientSession().newEntity("User");
    user.setProperty("login", login);
    if (email != null && !email.isEmpty()) {
      user.setProperty("email", email);
    }
    if (fullName != null) {
      user.setProperty("fullName", fullName);
    }
    if (password != null) {
      PrimitiveAssociationSemantics.setHashed(user, "password", password);
    }
    return user;
  }
}
