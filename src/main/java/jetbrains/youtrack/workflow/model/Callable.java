package jetbrains.youtrack.workflow.model;

public interface Callable<T> {
  /**
   * Computes the value on each call; SearchBasedIssueProvider asks it for the search query every
   * time it lists issues.
   */
  T call() throws Exception;
}
