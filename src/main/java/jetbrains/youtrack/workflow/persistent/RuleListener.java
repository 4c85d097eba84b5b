/*
 * Callbacks that receive the rule model object whenever a rule is added or removed.
 */
package jetbrains.youtrack.workflow.persistent;

import jetbrains.youtrack.workflow.model.Rule;

public interface RuleListener {

    void addedRule(Rule rule);

    void removedRule(Rule rule);
}
