/*
 * Holds one state-machine transition: the triggering event, an optional guard, an action and the
 * target State, all fixed at construction because the setters are private.
 */
package jetbrains.youtrack.workflow.model;

public class Transition {
  private Event myEvent;
  private Guard myGuard;
  private Action myAction;
  private State myTarget;

  public Transition(Event event, Guard guard, Action action, State state) {
    setEvent(event);
    setGuard(guard);
    setAction(action);
    setTarget(state);
  }

  /**
   * A null guard matches every context; otherwise the guard's result is returned as it is.
   */
  public boolean matches(EventContext context) {
    return getGuard() != null ? getGuard().guard(context) : true;
  }

  public Event getEvent() {
    return myEvent;
  }

  private void setEvent(Event value) {
    myEvent = value;
  }

  public Guard getGuard() {
    return myGuard;
  }

  private void setGuard(Guard value) {
    myGuard = value;
  }

  public Action getAction() {
    return myAction;
  }

  private void setAction(Action value) {
    myAction = value;
  }

  public State getTarget() {
    return myTarget;
  }

  private void setTarget(State value) {
    myTarget = value;
  }
}
