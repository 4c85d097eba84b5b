/*
 * Operations that the LoadedRules listeners call on the loadedRulesLocal bean: clearing all rules
 * or only applicability results, adding or removing one script's rule, and loading a rule.
 */
package jetbrains.youtrack.workflow.persistent;

import java.util.Map;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.model.StatelessActionRule;

import org.jetbrains.annotations.NotNull;

public interface LoadedRulesLocal {
  void clearAll();

  void clear();

  void clearIsApplicable();

  void scriptAdded(Entity script);

  void scriptRemoved(Entity script);

  Rule getRule(Entity scriptEntity);

  @NotNull
  Map<String, StateMachine> getFieldToStateMachine(Entity project);

  Set<StatelessActionRule> getActionRulesForProject(Entity project);

  boolean isApplicable(Entity project, Rule rule);

  void addRuleListener(RuleListener listener);

  void removeRuleListener(RuleListener listener);

}
