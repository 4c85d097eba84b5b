// Stand-in for the host's application lifecycle: a listener told of each state reached; see README, "Stand-ins".
package jetbrains.youtrack.api.application;

/**
 * Beans of this type are called by the ApplicationStateHolder once for every state it reaches.
 */
public interface ApplicationStateListener {
  void stateReached(ApplicationState state);
}
