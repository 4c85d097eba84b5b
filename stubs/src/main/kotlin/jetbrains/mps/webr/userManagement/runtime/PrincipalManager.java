// Stand-in for the host's user management: the "principalManager" bean, the user each thread acts as; see README, "Stand-ins".
package jetbrains.mps.webr.userManagement.runtime;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;

public class PrincipalManager {
  private final ThreadLocal<Entity> principal = new ThreadLocal<Entity>();
  private final ThreadLocal<List<Entity>> temporary = ThreadLocal.withInitial(ArrayList::new);

  /**
   * Sets the user of the current thread (the logged-in user of a request).
   */
  public void setPrincipal(Entity user) {
    principal.set(user);
  }

  public void unsetPrincipal() {
    principal.remove();
  }

  /**
   * Until the matching unset, the current thread acts as the given user. Calls nest; a null user
   * leaves the thread's own user in place.
   */
  public void setTemporaryServerPrincipal(Entity user) {
    temporary.get().add(user);
  }

  public void unsetTemporaryServerPrincipal() {
    List<Entity> stack = temporary.get();
    if (!stack.isEmpty()) {
      stack.remove(stack.size() - 1);
    }
  }

  /**
   * The user the current thread acts as: the innermost non-null temporary principal, else the
   * thread's own user, else null.
   */
  public Entity getCurrentUser() {
    List<Entity> stack = temporary.get();
    for (int i = stack.size() - 1; i >= 0; i--) {
      if (stack.get(i) != null) {
        return stack.get(i);
      }
    }
    return principal.get();
  }
}
