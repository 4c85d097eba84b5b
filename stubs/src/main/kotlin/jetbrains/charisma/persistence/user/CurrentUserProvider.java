// Stand-in for the host's current user (bean "currentUser"): the user the thread acts as, as the
// "principalManager" bean tells (its temporary principal if set, else the thread's logged-in user
// that the HTTP layer sets with PrincipalManager.setPrincipal); see README, "Stand-ins".
package jetbrains.charisma.persistence.user;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class CurrentUserProvider {
  /** The user the current thread acts as, or null. */
  public Entity get() {
    return getCurrentUser();
  }

  public static Entity getCurrentUser() {
    PrincipalManager principalManager = ServiceLocator.tryGetBean("principalManager");
    return principalManager == null ? null : principalManager.getCurrentUser();
  }
}
