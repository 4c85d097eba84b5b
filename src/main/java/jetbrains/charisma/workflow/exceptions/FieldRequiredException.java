package jetbrains.charisma.workflow.exceptions;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Raised by a workflow rule that requires a field the issue leaves empty.
 */
public class FieldRequiredException extends WorkflowException {
  private final String fieldName;

  /**
   * Without a message of the rule's own, the message names the field.
   */
  public FieldRequiredException(Entity issue, String ruleFullName, String fieldName) {
    this(issue, ruleFullName, fieldName, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("FieldRequiredException.Field_{0}_is_required", new Object[]{fieldName}));
  }

  public FieldRequiredException(Entity issue, String ruleFullName, String fieldName, String message) {
    super(issue, ruleFullName, message);
    this.fieldName = fieldName;
  }

  public String getFieldName() {
    return fieldName;
  }
}
