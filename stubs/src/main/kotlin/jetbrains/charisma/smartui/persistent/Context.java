// Stand-in for the host's issue search: the context one search runs in; see README, "Stand-ins".
package jetbrains.charisma.smartui.persistent;

/**
 * Made per search, passed to Parser.parse and to the result's getIssues. It records the query the
 * search was parsed from.
 */
public class Context {
  private String query;

  public Context() {
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }
}
