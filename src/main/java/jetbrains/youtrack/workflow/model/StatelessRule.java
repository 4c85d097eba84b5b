/*
 * Runs one workflow rule made of an event, an optional guard and an action. handle first checks
 * that the incoming event equals the rule's event, then evaluates the guard against the
 * EventContext, and runs the action only if the guard is absent or true. For the whole call, the
 * context is published in the scriptingContextHolder bean. handleBeforeFlush drives a batch of
 * these rules for one issue inside the rule loader's context, shares a single EventContext across
 * them and applies its collected changes once at the end.
 */
package jetbrains.youtrack.workflow.model;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.scripts.model.ScriptingContextHolder;
import jetbrains.youtrack.workflow.persistent.LoadedRulesLocal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatelessRule extends Rule {
  protected static Log log = LogFactory.getLog(StatelessRule.class);

  private Event myEvent;
  private Guard myGuard;
  private Action myAction;

  /**
   * The guard may be null, in which case handle treats it as passing.
   */
  public StatelessRule(@NotNull String name, @NotNull Event event, @Nullable Guard guard, @NotNull Action action) {
    super(name);
    setEvent(event);
    setGuard(guard);
    setAction(action);
  }

  public StatelessRule(@NotNull String name, @NotNull String event, @Nullable Guard guard, @NotNull Action action) {
    this(name, new Event(event), guard, action);
  }

  public StatelessRule() {
  }

  @Override
  public boolean handle(final Event event, final EventContext context) {
    // This runs before the holder is set and outside withLogging, so whatever it does happens
    // outside the try/finally below.
    RhinoRuleLoader.assertContextExists();
    return withLogging(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        try {
          ((ScriptingContextHolder) ServiceLocator.getBean("scriptingContextHolder")).set(context);

          if (!canHandleEvent(event, context)) {
            return false;
          }
          if (log.isTraceEnabled()) {
            log.trace("[" + StatelessRule.this.fullName.toString() + "] handle [" + event + "] in context [" + context + "]");
          }

          // A null guard counts as true, and the method returns true only when the action was
          // invoked; handleBeforeFlush uses that result to decide whether to record the rule as
          // processed.
          if (StatelessRule.this.getGuard() == null || StatelessRule.this.getGuard().guard(context)) {
            if (log.isTraceEnabled()) {
              log.trace("[" + StatelessRule.this.fullName.toString() + "] guard is true, execute consequence action.");
            }
            StatelessRule.this.getAction().action(context);
            return true;
          }
        } catch (Throwable e) {
          // Any Throwable from the guard or the action, Errors included, is passed through
          // RhinoRuleLoader.handleException and rethrown, wrapped together with the context.
          throw wrapRuntimeException(RhinoRuleLoader.handleException(e), context);
        } finally {
          ((ScriptingContextHolder) ServiceLocator.getBean("scriptingContextHolder")).remove();
        }
        return false;
      }
    });
  }

  /**
   * The event argument is not used: handle receives this rule's own event, so canHandleEvent
   * compares that event with itself.
   */
  public void handleInContext(final Event event, final EventContext context) {
    RhinoRuleLoader ruleLoader = (RhinoRuleLoader) ServiceLocator.getBean("ruleLoader");
    ruleLoader.runInContext(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        StatelessRule.this.handle(StatelessRule.this.getEvent(), context);
      }
    });
  }

  @Override
  public boolean canHandleEvent(Event event, EventContext context) {
    // The comparison is null-safe, so a rule with no event handles only a null event.
    return isEqual(getEvent(), event);
  }

  public Event getEvent() {
    return myEvent;
  }

  public void setEvent(Event value) {
    myEvent = value;
  }

  public Guard getGuard() {
    return myGuard;
  }

  public void setGuard(Guard value) {
    myGuard = value;
  }

  public Action getAction() {
    return myAction;
  }

  public void setAction(Action value) {
    myAction = value;
  }

  public static void handleBeforeFlush(final Entity issue, final Iterable<StatelessRule> statelessRules, @Nullable final Set<Rule> processedRules) {
    // The rule list is held in a mutable wrapper so the anonymous filter and runnable below can
    // read a value that may be reassigned.
    final Wrappers._T<Iterable<StatelessRule>> rulesToRun = new Wrappers._T<Iterable<StatelessRule>>(statelessRules);
    // Rules are filtered only when the issue's project association has pending changes: a rule is
    // kept if its project set contains the new project and loadedRulesLocal reports it applicable;
    // otherwise every supplied rule is tried. The where filter is lazy and is evaluated during the
    // loop inside runInContext.
    if(EntityOperations.hasChanges((TransientEntity) issue, new String[]{"project"})) {
      rulesToRun.value = Sequence.fromIterable(rulesToRun.value).where(new IWhereFilter<StatelessRule>() {
        public boolean accept(StatelessRule it) {
          return QueryOperations.contains(it.getProjects(), AssociationSemantics.getToOne(issue, "project"))
              && ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).isApplicable(AssociationSemantics.getToOne(issue, "project"), it);
        }
      });
    }

    RhinoRuleLoader ruleLoader = (RhinoRuleLoader) ServiceLocator.getBean("ruleLoader");
    ruleLoader.runInContext(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // One context is reused for all the rules, and its second constructor argument is null
        // here.
        EventContext context = new EventContext(issue, null);
        for (StatelessRule rule : Sequence.fromIterable(rulesToRun.value)) {
          // The rule name and requirements are overwritten before each handle call, so each rule
          // sees its own values on the shared context.
          context.setRuleFqName(rule.getFqName());
          context.setRequirements(rule.requirements);
          
          // A rule already in processedRules is skipped, and a rule is added only when handle
          // returns true, so a rule whose guard failed can run again on a later call with the same
          // set.
          if ((processedRules == null || !SetSequence.fromSet(processedRules).contains(rule)) && rule.handle(Event.BEFORE_FLUSH, context)) {
            if (processedRules != null) {
              SetSequence.fromSet(processedRules).addElement(rule);
            }
          }
        }
        // This is called once after the whole loop, so the changes collected by all the rules are
        // applied together.
        context.applyIterableChanges();
      }
    });
  }

  private static boolean isEqual(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }
}
