/*
 * A workflow rule that keeps an issue's state in a named field and moves it through a tree of
 * states under a synthetic "<root>" composite state. handle reads the stored state name and enters
 * the initial state when needed. It then finds and runs a transition, schedules time events for
 * the resulting state and writes the new name back. States created through getState(true, ...) are
 * indexed by their last path element, and loadState uses that index to map stored field values to
 * states. Static helpers build per-project maps from lowercased state field name to machine,
 * filter them, and dispatch events inside the rule loader's context.
 */
package jetbrains.youtrack.workflow.model;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.workflow.exceptions.UnknownFieldException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.scripts.model.ScriptingContextHolder;
import jetbrains.youtrack.scripts.persistence.ScriptImpl;
import jetbrains.youtrack.workflow.checker.StatemachineCachedValidityChecker;
import jetbrains.youtrack.workflow.persistent.LoadedRulesLocal;
import jetbrains.youtrack.workflow.persistent.ScheduledEventsQueueImpl;
import jetbrains.youtrack.workflow.persistent.ScriptUsageImpl;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleMethods;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StateMachine extends Rule {
  /**
   * A single shared map that getTransitions returns when the issue's stored value names no known
   * state.
   */
  private static Map<Event, List<Transition>> EMPTY = MapSequence.fromMap(new HashMap<Event, List<Transition>>());

  protected static Log log = LogFactory.getLog(StateMachine.class);

  /**
   * Keyed by the last element of the path given to getState, so loadState resolves a stored field
   * value by bare state name.
   */
  private Map<String, SimpleState> states = MapSequence.fromMap(new HashMap<String, SimpleState>());
  private CompositeState rootState;
  private String myStateFieldName;

  public StateMachine(String name, String stateField) {
    super(name);
    setStateFieldName(stateField);
    rootState = new CompositeState("<root>", null);
  }

  public StateMachine(String name) {
    this(name, null);
  }

  /**
   * Leaves the state field name null until setStateFieldName is called; getRawState,
   * getLocalizedState and saveState all read it.
   */
  public StateMachine() {
    this.rootState = new CompositeState("<root>", null);
  }

  /**
   * Returns true after handling. It returns false only when TO_INITIAL fails with an
   * UnknownFieldException for this machine's own state field; any other failure is wrapped and
   * rethrown.
   */
  @Override
  public boolean handle(final Event event, final EventContext context) {
    RhinoRuleLoader.assertContextExists();
    if (log.isDebugEnabled()) {
      log.debug("[" + (fullName == null ? "<no name>" : fullName.toString()) + "] handle [" + event + "] in context [" + context + "]");
    }
    return withLogging(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // The context is published to the scripting holder for the whole call and removed in
        // finally, so actions run during the transition can reach it.
        try {
          ((ScriptingContextHolder) ServiceLocator.getBean("scriptingContextHolder")).set(context);
          String rawState = getRawState(context);
          SimpleState originalState = loadState(context);
          SimpleState fromState = originalState;
          // The initial state is entered when TO_INITIAL is sent or when the issue has no stored
          // state at all. A stored value that matches no known state gives a non-null rawState and
          // a null originalState, so fromState stays null: the event is then ignored and nothing
          // is saved.
          if (Event.TO_INITIAL.equals(event) || originalState == null && rawState == null) {
            fromState = transitToInitial(context);
            if (log.isDebugEnabled()) {
              log.debug("Transite to initial [" + fromState + "]");
            }
          }
          if (fromState != null) {
            SimpleState toState = transit(fromState, event, context);
            if (!fromState.equals(toState) && log.isDebugEnabled()) {
              log.debug("Transite from [" + fromState + "] to [" + toState + "]");
            }

            Entity issue = context.getIssue().getIssue();
            // Time events are planned only for a real issue that is neither a draft nor flagged
            // deleted.
            if (!(EntityOperations.equals(issue, null) || ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue) || PrimitiveAssociationSemantics.get(issue, "deleted", Boolean.class, null))) {
              // Planning happens only when the state changed, was previously unknown, or the issue
              // is new. An event that leaves an existing issue in the same state therefore does
              // not queue its time events again.
              if (originalState == null || EntityOperations.isNew(issue) || !originalState.equals(toState)) {
                planTimeEvents(toState, context);
              }
            } else {
              if (log.isTraceEnabled()) {
                log.trace("Skip time events planning for draft or deleted");
              }
            }
            // The state name is written even when unchanged, and also for drafts and deleted
            // issues.
            saveState(context, toState);
          }

          return true;
        } catch (Throwable e) {
          // The comparison uses areEqual, so a null field name only matches a null state field
          // name.
          if (Event.TO_INITIAL.equals(event) && e instanceof UnknownFieldException && areEqual(((UnknownFieldException) e).getFieldName(), getStateFieldName())) {
            if (log.isErrorEnabled()) {
              log.error("Initial state for state machine " + getName() + " can't be processed", e);
            }
            return false;
          } else {
            throw wrapRuntimeException(RhinoRuleLoader.handleException(e), context);
          }
        } finally {
          ((ScriptingContextHolder) ServiceLocator.getBean("scriptingContextHolder")).remove();
        }
      }
    });
  }

  /**
   * Wraps the event name in a new Event and dispatches it through the single-machine handleEvent.
   */
  public void handle(String event, Entity issue) {
    handleEvent(issue, this, new Event(event));
  }

  /**
   * Runs every enter action queued while entering the root, in queue order, and returns the leaf
   * that was reached. It does not save the state; handle does that.
   */
  public SimpleState transitToInitial(final EventContext context) {
    List<Action> actions = ListSequence.fromList(new ArrayList<Action>());
    SimpleState stableState = rootState.enterToState(actions);
    ListSequence.fromList(actions).visitAll(new IVisitor<Action>() {
      public void visit(Action it) {
        it.action(context);
      }
    });
    return stableState;
  }

  /**
   * Returns the state after the event. That is the same state when no transition matches or when
   * the matching transition has no target.
   */
  private SimpleState transit(SimpleState simpleState, Event event, final EventContext context) {
    List<Action> actions = ListSequence.fromList(new ArrayList<Action>());
    Transition selectedTransition = simpleState.findTransition(event, context, actions);
    // With no match, the exit actions that findTransition queued are dropped and never run.
    if (selectedTransition == null) {
      return simpleState;
    }
    // A targetless transition runs only its own action; exit actions queued during the lookup are
    // dropped and no enter actions run.
    if (selectedTransition.getTarget() == null) {
      if (selectedTransition.getAction() != null) {
        selectedTransition.getAction().action(context);
      }
      return simpleState;
    }
    // The run order is: exit actions from the source up to the level where the transition was
    // found, then the transition's action, then whatever the target's enterToState queues.
    // addAction is used here only for its null check.
    selectedTransition.getTarget().addAction(actions, selectedTransition.getAction());
    SimpleState target = selectedTransition.getTarget().enterToState(actions);
    ListSequence.fromList(actions).visitAll(new IVisitor<Action>() {
      public void visit(Action it) {
        it.action(context);
      }
    });
    return target;
  }

  /**
   * Each TimeEvent key among this state's own transitions is queued at the current time plus its
   * period. For example, a period of 3600000 ms queues the event one hour ahead. Time events on
   * super states are not scheduled here.
   */
  private void planTimeEvents(SimpleState simpleState, final EventContext context) {
    if (log.isTraceEnabled()) {
      log.trace("Plan time events for state [" + simpleState + "]");
    }
    SetSequence.fromSet(MapSequence.fromMap(simpleState.getTransitions()).keySet()).visitAll(new IVisitor<Event>() {
      public void visit(Event event) {
        if (event instanceof TimeEvent) {
          TimeEvent timeEvent = (TimeEvent) event;
          if (log.isDebugEnabled()) {
            log.debug("Schedule time event [" + timeEvent.getName() + "]");
          }
          ((ScheduledEventsQueueImpl) ServiceLocator.getBean("scheduledEventsQueue")).add(context.getIssue().getIssue(), System.currentTimeMillis() + timeEvent.getPeriod(), timeEvent.getName());
        }
      }
    });
  }

  /**
   * True only if the issue's stored state itself declares the event. Both an unknown state and a
   * transition inherited from a super state give false.
   */
  @Override
  public boolean canHandleEvent(Event event, EventContext context) {
    SimpleState simpleState = loadState(context);
    return simpleState != null && MapSequence.fromMap(simpleState.getTransitions()).containsKey(event);
  }

  /**
   * Makes the same check against the root's initial state instead of the issue's stored state.
   */
  public boolean canHandleEventFromInitialState(Event event) {
    SimpleState initialState = getInitialState();
    return initialState != null && MapSequence.fromMap(initialState.getTransitions()).containsKey(event);
  }

  public SimpleState loadState(EventContext context) {
    return MapSequence.fromMap(states).get(getRawState(context));
  }

  public String getLocalizedState(EventContext context) {
    return context.getIssue().getString(getStateFieldName());
  }

  public String getLocalizedState(Entity issue) {
    return getLocalizedState(new EventContext(issue, this));
  }

  /**
   * Uses the non-localized field value, which is what the states map is keyed by;
   * getLocalizedState is for display.
   */
  public String getRawState(EventContext context) {
    return context.getIssue().getNonLocalizedString(getStateFieldName());
  }

  private void saveState(EventContext context, SimpleState state) {
    context.getIssue().setString(getStateFieldName(), state.getName());
  }

  /**
   * With create true, the state is also registered under the last path element, so path must then
   * be non-empty. Calls that only look a state up leave the map unchanged.
   */
  public SimpleState getState(boolean create, String... path) {
    SimpleState simpleState = rootState.getState(create, 0, path);
    if (create) {
      MapSequence.fromMap(states).put(path[path.length - 1], simpleState);
    }
    return simpleState;
  }

  /**
   * Collects the events, other than time events, from the transitions of registered leaf states,
   * keyed by event name. A later event with the same name replaces an earlier one, and transitions
   * declared only on composite states are not visited.
   */
  public Map<String, Event> getEvents() {
    final Map<String, Event> events = MapSequence.fromMap(new HashMap<String, Event>());
    Sequence.fromIterable(MapSequence.fromMap(states).values()).visitAll(new IVisitor<SimpleState>() {
      public void visit(SimpleState state) {
        Sequence.fromIterable(MapSequence.fromMap(state.getTransitions()).values()).visitAll(new IVisitor<List<Transition>>() {
          public void visit(List<Transition> transitions) {
            ListSequence.fromList(transitions).visitAll(new IVisitor<Transition>() {
              public void visit(Transition transition) {
                Event event = transition.getEvent();
                if (!(event instanceof TimeEvent)) {
                  MapSequence.fromMap(events).put(event.getName(), event);
                }
              }
            });
          }
        });
      }
    });
    return events;
  }

  public Map<Event, List<Transition>> getTransitions(EventContext ctx) {
    SimpleState state = loadState(ctx);
    if (state == null) {
      return EMPTY;
    }
    return state.getTransitions();
  }

  public Map<Event, List<Transition>> getTransitions(Entity issue) {
    return getTransitions(new EventContext(issue, this));
  }

  public SimpleState getInitialState() {
    return rootState.getInitialState();
  }

  public Map<String, SimpleState> getStates() {
    return states;
  }

  public String getStateFieldName() {
    return myStateFieldName;
  }

  public void setStateFieldName(String value) {
    myStateFieldName = value;
  }

  /**
   * Runs the machine inside the rule loader's context and applies the context's pending iterable
   * changes once, after handling.
   */
  public static void handleEvent(final Entity issue, final StateMachine stateMachine, final Event event) {
    ((RhinoRuleLoader) ServiceLocator.getBean("ruleLoader")).runInContext(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EventContext context = new EventContext(issue, stateMachine);
        context.setRuleFqName(stateMachine.getFqName());
        stateMachine.handle(event, context);
        context.applyIterableChanges();
      }
    });
  }

  /**
   * All machines share one context, which is built with a null machine. Before each machine the
   * rule name and requirements are switched, and the iterable changes from all machines are
   * applied together at the end.
   */
  public static void handleEvent(final Entity issue, final Iterable<StateMachine> stateMachines, final Event event) {
    ((RhinoRuleLoader) ServiceLocator.getBean("ruleLoader")).runInContext(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final EventContext context = new EventContext(issue, null);
        Sequence.fromIterable(stateMachines).visitAll(new IVisitor<StateMachine>() {
          public void visit(StateMachine it) {
            context.setRuleFqName(it.getFqName());
            context.setRequirements(it.requirements);
            it.handle(event, context);
          }
        });
        context.applyIterableChanges();
      }
    });
  }

  /**
   * Indexes every state machine among the project's attached scripts by lowercased state field
   * name. A globally available rule with the same full name is preferred over the one loaded from
   * the script entity, and a later machine for the same field replaces an earlier one.
   */
  @NotNull
  public static Map<String, StateMachine> createStateMachineFieldsMap(Entity project, Iterable<Rule> availableGlobally) {
    final Map<String, Rule> globalRules = MapSequence.fromMap(new HashMap<String, Rule>());
    Sequence.fromIterable(availableGlobally).visitAll(new IVisitor<Rule>() {
      public void visit(Rule it) {
        globalRules.put(it.getFqName(), it);
      }
    });
    final Map<String, StateMachine> res = MapSequence.fromMap(new HashMap<String, StateMachine>());
    Sequence.fromIterable(ScriptUsageImpl.getAttached(project)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        Rule global = globalRules.get(((ScriptImpl) DnqUtils.getPersistentClassInstance(it, "Script")).getFullName(it).toString());
        Rule rule = global != null ? global : WorkflowRuleMethods.getRule(it);
        if (rule instanceof StateMachine) {
          StateMachine sm = (StateMachine) rule;
          MapSequence.fromMap(res).put(sm.getStateFieldName().toLowerCase(), sm);
        }
      }
    });
    return res;
  }

  /**
   * Keeps only the machines from the cached field map that the validity checker accepts for this
   * project.
   */
  public static Map<String, StateMachine> getStateMachineFieldsMap(final Entity project) {
    Map<String, StateMachine> stateMachineFieldsMap = ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).getFieldToStateMachine(project);
    final Map<String, StateMachine> validStateMachines = MapSequence.fromMap(new HashMap<String, StateMachine>());
    MapSequence.fromMap(stateMachineFieldsMap).visitAll(new IVisitor<IMapping<String, StateMachine>>() {
      public void visit(IMapping<String, StateMachine> it) {
        if (((StatemachineCachedValidityChecker) ServiceLocator.getBean("statmachineValidityChecker")).isValid(project, it.value())) {
          MapSequence.fromMap(validStateMachines).put(it.key(), it.value());
        }
      }
    });
    return validStateMachines;
  }

  @Nullable
  public static Iterable<StateMachine> getStateMachines(Entity project) {
    return MapSequence.fromMap(getStateMachineFieldsMap(project)).values();
  }

  /**
   * Returns the first valid machine of the issue's project whose stored state declares the event,
   * or null if there is none.
   */
  @Nullable
  public static StateMachine getStateMachine(final Entity issue, final Event event) {
    return Sequence.fromIterable(getStateMachines(AssociationSemantics.getToOne(issue, "project"))).findFirst(new IWhereFilter<StateMachine>() {
      public boolean accept(StateMachine it) {
        return it.canHandleEvent(event, new EventContext(issue, it));
      }
    });
  }

  /**
   * The name is lowercased to match the map keys, so the lookup ignores case; a null or empty name
   * gives null.
   */
  @Nullable
  public static StateMachine getStateMachine(Entity project, String name) {
    return (name != null && name.length() != 0 ? MapSequence.fromMap(getStateMachineFieldsMap(project)).get(name.toLowerCase()) : null);
  }

  @Nullable
  public static StateMachine getStateMachine(Entity project, Entity prototype) {
    return getStateMachine(project, PrimitiveAssociationSemantics.get(prototype, "name", String.class, null));
  }

  /**
   * Takes project and prototype links from the given entity and uses the prototype's name as the
   * state field name.
   */
  @Nullable
  public static StateMachine getStateMachine(Entity pcf) {
    return getStateMachine(AssociationSemantics.getToOne(pcf, "project"), AssociationSemantics.getToOne(pcf, "prototype"));
  }

  /**
   * Null-safe equality in which two nulls are equal.
   */
  private static boolean areEqual(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }
}
