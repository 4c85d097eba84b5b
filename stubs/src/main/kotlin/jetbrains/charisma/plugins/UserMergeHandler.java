// Stand-in for the host's user administration: beans told when users are merged or deleted; see README, "Stand-ins".
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

/**
 * Called, in the transaction of the merge or deletion, in ascending priority() order
 * (UserMergeHandlers does that).
 */
public interface UserMergeHandler {
  /**
   * The user "from" is being merged into "into"; references to "from" move to "into".
   */
  void userMerged(Entity from, Entity into);

  /**
   * The user "deleted" is being deleted; "successor" takes over what it owned.
   */
  void userDeleted(Entity deleted, Entity successor);

  Integer priority();
}
