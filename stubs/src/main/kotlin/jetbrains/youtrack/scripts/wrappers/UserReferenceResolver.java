// Stand-in for the host's script wrappers: finds a user a script names by login (a bean); see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class UserReferenceResolver implements EnumReferenceResolver<Entity> {
  public String getTypeName() {
    return "User";
  }

  public Entity resolve(String reference, Entity project) {
    for (Entity user : QueryOperations.<Entity>queryGetAll("User")) {
      Object login = user.getProperty("login");
      if (login != null && reference.equalsIgnoreCase(login.toString())) {
        return user;
      }
    }
    return null;
  }
}
