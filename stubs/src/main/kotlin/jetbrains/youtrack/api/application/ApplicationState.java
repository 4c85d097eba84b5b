// Stand-in for the host's application lifecycle: the states the application passes, in order; see README, "Stand-ins".
package jetbrains.youtrack.api.application;

/**
 * The states in the order the application reaches them. The start moves the holder through them.
 */
public enum ApplicationState {
  STARTING,
  REFACTORINGS_FINISHED,
  UNIQUE_INDEXES_INITIALIZED,
  STARTED,
  SHUTTING_DOWN,
  STOPPED;

  public boolean isLaterThan(ApplicationState other) {
    return compareTo(other) > 0;
  }

  public boolean isEarlierThan(ApplicationState other) {
    return compareTo(other) < 0;
  }
}
