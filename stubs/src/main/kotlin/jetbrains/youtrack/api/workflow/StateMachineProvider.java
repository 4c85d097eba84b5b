// Stand-in for the host's workflow API: how the host's commands and field resources reach the
// state machines of the workflow plug-in; see README, "Stand-ins".
package jetbrains.youtrack.api.workflow;

import jetbrains.exodus.entitystore.Entity;

public interface StateMachineProvider {
  /** The event that moves the issue's field to the value, or null. */
  String getStateMachineEventToMove(Entity issue, Entity customField, Entity fieldValue);

  void setValueWithStateMachine(Entity issue, Entity field, Iterable<Entity> targetValues);

  boolean hasStateMachine(Entity project, Entity prototype);

  String getLocalizedState(Entity issue, Entity prototype);

  String getStateMachineName(Entity project, Entity prototype);
}
