// Stand-in for the host's rule engine switch: threads on which rules must not run; see README, "Stand-ins".
package jetbrains.youtrack.api.application;

/**
 * Bean "ruleEngine". A thread marked with addIgnoreThread() runs no workflow rules until
 * removeIgnoreThread().
 */
public class RuleEngine {
  private final ThreadLocal<Boolean> ignoreThread = new ThreadLocal<Boolean>();

  public boolean isIgnoreThread() {
    return Boolean.TRUE.equals(ignoreThread.get());
  }

  public void addIgnoreThread() {
    ignoreThread.set(Boolean.TRUE);
  }

  public void removeIgnoreThread() {
    ignoreThread.remove();
  }
}
