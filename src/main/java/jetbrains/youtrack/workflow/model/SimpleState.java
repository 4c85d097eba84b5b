/*
 * A leaf state: entering it queues its enter action, if any, and returns itself as the settled
 * state.
 */
package jetbrains.youtrack.workflow.model;

import java.util.List;

public class SimpleState extends State {

  public SimpleState(String name, CompositeState superState) {
    super(name, superState);
  }

  @Override
  protected SimpleState enterToState(List<Action> actions) {
    addAction(actions, getEnter());
    return this;
  }
}
