// Stand-in for the host's data refactorings: a migration applied once to the data, named by its
// class; see README, "Stand-ins".
package jetbrains.charisma.refactoring;

import jetbrains.exodus.entitystore.Entity;

public abstract class Refactoring {
  /** Migrates the data; app is the application metadata entity, where it marks itself applied. */
  public abstract void apply(Entity app);

  public String getName() {
    return getClass().getSimpleName();
  }
}
