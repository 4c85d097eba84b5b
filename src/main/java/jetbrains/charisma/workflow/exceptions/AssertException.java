package jetbrains.charisma.workflow.exceptions;

import jetbrains.exodus.entitystore.Entity;

/**
 * A failed assertion of a workflow rule; the message is the one the rule gave, or a localized one
 * for a null check.
 */
public class AssertException extends WorkflowException {
  public AssertException(Entity issue, String ruleFullName, String message) {
    super(issue, ruleFullName, message);
  }
}
