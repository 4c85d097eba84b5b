// Stand-in for the host's script wrappers: finds a user a script names by login (a bean); see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;

public class UserReferenceResolver implements EnumReferenceResolver<Entity> {
  public String getTypeName() {
    return "User";
  }

  /** The user with this login (ignoring case), or null. */
  public Entity resolve(String reference, Entity project) {
    return UserImpl.findUser(reference);
  }
}
