// Stand-in for the host's issue folders (projects, saved searches, tags): the name shown for a
// folder without one; see README, "Stand-ins".
package jetbrains.youtrack.core.persistent;

public class IssueFolderImpl {
  public static String getNullName() {
    return "<no name>";
  }
}
