package jetbrains.charisma.workflow.exceptions;

import jetbrains.charisma.persistent.IIssueContainer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;

/**
 * An error that a workflow rule raises on purpose while it processes an issue. Being a
 * LogicException, it is passed on as it is (Rule.wrapRuntimeException), so the REST mappers get
 * the issue and the rule that raised it. Both are null when no rule event was being processed.
 */
public abstract class WorkflowException extends LogicException implements IIssueContainer {
  private final Entity issue;
  private final String ruleFullName;

  protected WorkflowException(Entity issue, String ruleFullName, String message) {
    super(message, (Throwable) null);
    this.issue = issue;
    this.ruleFullName = ruleFullName;
  }

  @Override
  public Entity getIssue() {
    return issue;
  }

  public String getRuleFullName() {
    return ruleFullName;
  }
}
