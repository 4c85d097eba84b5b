// Stand-in for the host's scripts: a plug-in's say on who may read or change a workflow package;
// see README, "Stand-ins".
package jetbrains.youtrack.scripts.persistence;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.security.Operation;

public interface PackageAccessController {
  /** Null when the user (null: the current user) may do the operation, else why not. */
  String getAccessMessage(Entity pkg, Entity user, Operation operation);
}
