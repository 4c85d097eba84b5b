// Stand-in for the host's user administration: calls the UserMergeHandler beans in order; see README, "Stand-ins".
package jetbrains.charisma.plugins;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * What the host's merge and delete of a user do for the plug-ins: call every UserMergeHandler bean,
 * in ascending priority. Run it in the transaction that merges or deletes the user.
 */
public class UserMergeHandlers {
  public static void userMerged(Entity from, Entity into) {
    for (UserMergeHandler handler : handlers()) {
      handler.userMerged(from, into);
    }
  }

  public static void userDeleted(Entity deleted, Entity successor) {
    for (UserMergeHandler handler : handlers()) {
      handler.userDeleted(deleted, successor);
    }
  }

  private static List<UserMergeHandler> handlers() {
    List<UserMergeHandler> result = new ArrayList<UserMergeHandler>(ServiceLocator.getApplicationContext().getBeansOfType(UserMergeHandler.class).values());
    result.sort(Comparator.comparing(UserMergeHandler::priority, Comparator.nullsLast(Comparator.<Integer>naturalOrder())));
    return result;
  }
}
