package jetbrains.youtrack.workflow.ext;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.l10n.GetLocalizerKt;
import jetbrains.youtrack.api.workflow.configuration.AfterWorkflowListener;
import jetbrains.youtrack.api.workflow.configuration.BeforeWorkflowListener;
import jetbrains.youtrack.scripts.persistence.ScriptImpl;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.model.StatelessRule;
import jetbrains.youtrack.workflow.persistent.LoadedRules;
import jetbrains.youtrack.workflow.persistent.LoadedRulesLocal;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleMethods;

/**
 * Runs the workflow of one flush: for each issue the transaction changed, directly or through a
 * related entity, the on-change rules attached to its project. A new issue first enters the
 * initial states of its project's state machines. Rules may change further issues, which get their
 * rules in turn; each rule runs at most once per issue and flush.
 */
public class RulesRunner {
  private final Set<TransientEntityChange> changes;
  private final WorkflowIssueListenerImpl listener;
  private final boolean enabled;
  private final Map<EntityId, Set<Rule>> lastProcessedRules = new HashMap<EntityId, Set<Rule>>();

  public RulesRunner(Set<TransientEntityChange> changes, WorkflowIssueListenerImpl listener, boolean enabled) {
    this.changes = changes;
    this.listener = listener;
    this.enabled = enabled;
  }

  public void run() {
    if (!enabled) {
      return;
    }
    Set<Entity> issues = listener.transactionChangesAggregator.getChangedIssues(changes);
    boolean ruleRan = true;
    while (ruleRan) {
      ruleRan = false;
      for (Entity issue : issues) {
        Set<Rule> processed = lastProcessedRules.get(issue.getId());
        if (processed == null) {
          processed = new LinkedHashSet<Rule>();
          lastProcessedRules.put(issue.getId(), processed);
          if (EntityOperations.isNew(issue)) {
            StateMachine.handleEvent(issue, StateMachine.getStateMachines(AssociationSemantics.getToOne(issue, "project")), Event.TO_INITIAL);
          }
        }
        int before = processed.size();
        runRules(issue, processed);
        ruleRan = ruleRan || processed.size() > before;
      }
      // Issues that the rules changed get their remaining rules in the next round.
      issues = listener.transactionChangesAggregator.getChangedIssues(
          DnqUtils.getCurrentTransientSession().getTransientChangesTracker().getChangesDescription());
    }
  }

  private void runRules(Entity issue, Set<Rule> processed) {
    if (EntityOperations.isRemoved(issue)) {
      return;
    }
    if (listener.getBeforeWorkflowListeners() != null) {
      for (BeforeWorkflowListener l : listener.getBeforeWorkflowListeners()) {
        l.beforeWorkflow(issue);
      }
    }
    StatelessRule.handleBeforeFlush(issue, getOnChangeRules(AssociationSemantics.getToOne(issue, "project")), processed);
    if (listener.getAfterWorkflowListeners() != null) {
      for (AfterWorkflowListener l : listener.getAfterWorkflowListeners()) {
        l.afterWorkflow(issue);
      }
    }
  }

  /**
   * The on-change rules attached to the project that fit it, ordered by their full names.
   * Unmodified shipped rules come from the shared cache, others are loaded from their scripts.
   */
  private List<StatelessRule> getOnChangeRules(Entity project) {
    List<Entity> attached = new ArrayList<Entity>();
    for (Entity script : WorkflowRuleMethods.getAttachedScripts(project)) {
      attached.add(script);
    }
    List<Rule> rules = new ArrayList<Rule>();
    for (Entity script : attached) {
      if (!new ScriptImpl().isPredefinedUnmodified(script)) {
        rules.add(WorkflowRuleMethods.getRule(script));
      }
    }
    for (Rule rule : ((LoadedRules) ServiceLocator.getBean("loadedRules")).getPredefinedRulesForProject(project, GetLocalizerKt.getLocalizer().getServerLocale(), attached)) {
      rules.add(rule);
    }
    LoadedRulesLocal loadedRulesLocal = (LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal");
    List<StatelessRule> result = new ArrayList<StatelessRule>();
    for (Rule rule : rules) {
      if (rule instanceof StatelessRule && Event.BEFORE_FLUSH.equals(((StatelessRule) rule).getEvent())
          && !result.contains(rule) && loadedRulesLocal.isApplicable(project, rule)) {
        result.add((StatelessRule) rule);
      }
    }
    result.sort(Comparator.comparing(Rule::getFqName));
    return result;
  }

  public Map<EntityId, Set<Rule>> getLastProcessedRules() {
    return lastProcessedRules;
  }
}
