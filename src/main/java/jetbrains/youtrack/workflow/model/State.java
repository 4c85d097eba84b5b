/*
 * Base type for workflow states. Each state has a name, an optional enclosing CompositeState,
 * enter and exit actions, and a map from events to ordered lists of transitions. A transition is
 * looked up in the state itself first and then in each super state in turn, and exit actions are
 * collected along the way for the caller to run.
 */
package jetbrains.youtrack.workflow.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.Period;

public abstract class State {
  private String myName;
  private CompositeState mySuperState;
  private Map<Event, List<Transition>> myTransitions;
  private Action myEnter;
  private Action myExit;

  public State(String name, CompositeState superState) {
    setName(name);
    setSuperState(superState);
    // A LinkedHashMap with accessOrder false keeps insertion order, so events are iterated, and
    // lists are created, in the order they were declared.
    setTransitions(MapSequence.fromMap(new LinkedHashMap<Event, List<Transition>>(16, (float) 0.75, false)));
  }

  /**
   * Returns the first transition for the event whose matches(context) is true, searching this
   * state and then each super state; it returns null if no level matches.
   */
  protected Transition findTransition(Event event, EventContext context, List<Action> actions) {
    Transition selectedTransition = null;

    // The exit action is queued before the search and whether or not anything matches here. A
    // lookup that climbs two levels therefore queues this state's exit and then the super state's
    // exit.
    addAction(actions, getExit());

    List<Transition> transitions = MapSequence.fromMap(getTransitions()).get(event);
    for (Transition transition : ListSequence.fromList(transitions)) {
      if (transition.matches(context)) {
        selectedTransition = transition;
        break;
      }
    }
    // The super state is consulted only when nothing matched here, so an inner state's transition
    // overrides an outer one for the same event.
    if (selectedTransition == null && getSuperState() != null) {
      selectedTransition = getSuperState().findTransition(event, context, actions);
    }

    return selectedTransition;
  }

  /**
   * Implementations queue their enter actions and return the leaf SimpleState that becomes
   * current.
   */
  protected abstract SimpleState enterToState(List<Action> actions);

  /**
   * Appends to the event's list, creating the list on first use. Several transitions for one event
   * are tried by findTransition in the order they were added.
   */
  public void addTransition(@NotNull Event event, @Nullable Guard guard, @Nullable Action action, @Nullable State target) {
    Transition transition = new Transition(event, guard, action, target);
    List<Transition> transitions = MapSequence.fromMap(getTransitions()).get(transition.getEvent());
    if (transitions == null) {
      transitions = ListSequence.fromList(new ArrayList<Transition>());
      MapSequence.fromMap(getTransitions()).put(transition.getEvent(), transitions);
    }
    ListSequence.fromList(transitions).addElement(transition);
  }

  /**
   * Null actions are skipped, so callers can pass optional enter or exit actions straight in.
   */
  protected void addAction(List<Action> actions, Action action) {
    if (action != null) {
      ListSequence.fromList(actions).addElement(action);
    }
  }

  public Event createEvent(String name) {
    Event event = new Event(name);
    return event;
  }

  /**
   * The time event is identified by the machine name, its state field and this state's name; the
   * period is in milliseconds.
   */
  public TimeEvent createTimeEvent(StateMachine stateMachine, Long period) {
    TimeEvent event = new TimeEvent(stateMachine.getName(), stateMachine.getStateFieldName(), getName(), period);
    return event;
  }

  public TimeEvent createTimeEvent(StateMachine stateMachine, Period period) {
    // The Period is turned into milliseconds measured from now, so calendar units use the real
    // current length. For example, one month starting 15 January becomes 31 days' worth.
    return createTimeEvent(stateMachine, period.toDurationFrom(new DateTime()).getMillis());
  }

  /**
   * Equality and the hash use only the name, so two same-named states under different super states
   * compare equal.
   */
  @Override
  public boolean equals(Object state) {
    return state instanceof State && getName().equals(((State) state).getName());
  }

  @Override
  public int hashCode() {
    return getName().hashCode();
  }

  @Override
  public String toString() {
    return getName();
  }

  public String getName() {
    return myName;
  }

  private void setName(String value) {
    myName = value;
  }

  public CompositeState getSuperState() {
    return mySuperState;
  }

  private void setSuperState(CompositeState value) {
    mySuperState = value;
  }

  public Map<Event, List<Transition>> getTransitions() {
    return myTransitions;
  }

  protected void setTransitions(Map<Event, List<Transition>> value) {
    myTransitions = value;
  }

  public Action getEnter() {
    return myEnter;
  }

  public void setEnter(Action value) {
    myEnter = value;
  }

  public Action getExit() {
    return myExit;
  }

  public void setExit(Action value) {
    myExit = value;
  }
}
