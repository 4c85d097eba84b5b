/*
 * Runs workflow rules when a transient store session flushes, and guards against running them
 * twice on the same thread. beforeFlushBeforeConstraints records the session in a thread-local,
 * runs a RulesRunner over the changes, and stores the rules it processed for each entity id. The
 * thread-local is cleared in beforeFlushAfterConstraints, in afterConstraintsFail, or when the
 * runner throws. A thread can opt out of rule execution with addIgnoreThread and
 * removeIgnoreThread, and the rule engine bean's own ignore flag is checked as well.
 * getLastProcessedRules reads the map left by the most recent run.
 */
package jetbrains.youtrack.workflow.ext;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;
import java.util.Set;

import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.application.RuleEngine;
import jetbrains.youtrack.api.workflow.configuration.AfterWorkflowListener;
import jetbrains.youtrack.api.workflow.configuration.BeforeWorkflowListener;
import jetbrains.youtrack.api.workflow.configuration.WorkflowIssueListener;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.model.StateMachine;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkflowIssueListenerImpl implements WorkflowIssueListener {
  /**
   * Sentinel compared by identity in isIgnoreThread, so any other value in ignoreThreads counts as
   * not ignored.
   */
  private static final Object IGNORE_FLAG = new Object();
  private final ThreadLocal<Object> ignoreThreads = new ThreadLocal<Object>();
  /**
   * Holds the session being processed on this thread. A second beforeFlushBeforeConstraints call
   * for the same session while rules are running returns at once instead of running the rules
   * again.
   */
  private final ThreadLocal<TransientStoreSession> threadCurrentSession = new ThreadLocal<TransientStoreSession>();
  /**
   * Not thread-local: every successful run on any thread replaces the whole map.
   */
  private Map<EntityId, Set<Rule>> lastProcessedRules;
  final TransactionChangesAggregator transactionChangesAggregator;
  private Set<BeforeWorkflowListener> myBeforeWorkflowListeners;
  private Set<AfterWorkflowListener> myAfterWorkflowListeners;

  public WorkflowIssueListenerImpl(TransactionChangesAggregator transactionChangesAggregator) {
    this.transactionChangesAggregator = transactionChangesAggregator;
  }

  public void beforeFlushAfterConstraints(@NotNull final TransientStoreSession session, Set<TransientEntityChange> changes) {
    this.threadCurrentSession.remove();
  }

  public void afterConstraintsFail(@NotNull final TransientStoreSession session, @NotNull final Set<DataIntegrityViolationException> violations) {
    this.threadCurrentSession.remove();
  }

  public void beforeFlushBeforeConstraints(@NotNull final TransientStoreSession session, @Nullable Set<TransientEntityChange> changes) {
    if (threadCurrentSession.get() == session) {
      return;
    }

    try {
      threadCurrentSession.set(session);
      // isWorkflowEnabled is evaluated once here and passed to the runner as a fixed flag.
      final RulesRunner runner = new RulesRunner(changes, this, isWorkflowEnabled());
      runner.run();
      lastProcessedRules = runner.getLastProcessedRules();
    } catch (RuntimeException e) {
      // Clearing the guard on failure lets a later flush of the same session run the rules again;
      // without it that flush would be skipped. The exception is rethrown unchanged.
      this.threadCurrentSession.remove();
      throw e;
    }
  }

  public void flushed(@NotNull final TransientStoreSession session, Set<TransientEntityChange> changes) {
  }

  public void planStatemachineTimeEvents(final Entity issue) {
    Iterable<StateMachine> stateMachines = StateMachine.getStateMachines(AssociationSemantics.getToOne(issue, "project"));
    StateMachine.handleEvent(issue, stateMachines, Event.PLAN_TIME_EVENTS);
  }

  private boolean isIgnoreThread() {
    return ignoreThreads.get() == IGNORE_FLAG;
  }

  public void addIgnoreThread() {
    ignoreThreads.set(IGNORE_FLAG);
  }

  public void removeIgnoreThread() {
    ignoreThreads.remove();
  }

  private boolean isWorkflowEnabled() {
    // Rules run only when both flags are clear: the global rule engine's ignore flag and this
    // listener's per-thread flag.
    return !(((RuleEngine) ServiceLocator.getBean("ruleEngine")).isIgnoreThread()) && !(this.isIgnoreThread());
  }

  public Iterable<String> getLastProcessedRules(final EntityId issueId) {
    // Maps the rules recorded for the issue to their names and sorts them in ascending order; for
    // example, rules named "b" and "a" come back as "a", "b".
    return SetSequence.fromSet(MapSequence.fromMap(lastProcessedRules).get(issueId)).select(new ISelector<Rule, String>() {
      public String select(Rule it) {
        return it.getName();
      }
    }).sort(new ISelector<String, Comparable<?>>() {
      public Comparable<?> select(String it) {
        return it;
      }
    }, true);
  }

  public Set<BeforeWorkflowListener> getBeforeWorkflowListeners() {
    return myBeforeWorkflowListeners;
  }

  public void setBeforeWorkflowListeners(Set<BeforeWorkflowListener> value) {
    myBeforeWorkflowListeners = value;
  }

  public Set<AfterWorkflowListener> getAfterWorkflowListeners() {
    return myAfterWorkflowListeners;
  }

  public void setAfterWorkflowListeners(Set<AfterWorkflowListener> value) {
    myAfterWorkflowListeners = value;
  }
}
