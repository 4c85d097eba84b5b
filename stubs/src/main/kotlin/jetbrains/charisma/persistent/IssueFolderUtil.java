// Stand-in for the host's issue folders: the order of a folder's issues. The stand-in keeps no
// custom orders, so the issues keep the order they come in; see README, "Stand-ins".
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;

public class IssueFolderUtil {
  public static OrderedIssuesProvider getOrderedIssuesProvider(Entity folder) {
    return new OrderedIssuesProvider(folder);
  }

  public static class OrderedIssuesProvider {
    private final Entity folder;

    public OrderedIssuesProvider(Entity folder) {
      this.folder = folder;
    }

    public Entity getFolder() {
      return folder;
    }

    /** The issues in the folder's custom order; with no custom order, as given. */
    public Iterable<Entity> applyCustomOrder(Iterable<Entity> issues, Object options) {
      return issues;
    }
  }
}
