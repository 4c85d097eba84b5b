package jetbrains.charisma.workflow.exceptions;

/**
 * Raised when a rule reads or writes a field that an entity does not have, for example an issue
 * field that is not attached to the issue's project. It is not a WorkflowException: rules wrap it
 * with a message that names the field and the project.
 */
public class UnknownFieldException extends RuntimeException {
  private final String entityType;
  private final String fieldName;

  public UnknownFieldException(String entityType, String fieldName) {
    super("Unknown field " + ("Issue".equals(entityType) ? fieldName : entityType + "." + fieldName));
    this.entityType = entityType;
    this.fieldName = fieldName;
  }

  public String getEntityType() {
    return entityType;
  }

  public String getFieldName() {
    return fieldName;
  }

  /**
   * Issue fields are shown by their bare name, fields of other entities with the entity type.
   */
  public boolean isIssueField() {
    return "Issue".equals(entityType);
  }
}
