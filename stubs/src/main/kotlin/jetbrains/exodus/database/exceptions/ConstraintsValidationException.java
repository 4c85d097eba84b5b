// Stand-in for the host's data store: thrown by a flush whose constraints fail.
package jetbrains.exodus.database.exceptions;

public class ConstraintsValidationException extends RuntimeException {
  public ConstraintsValidationException(DataIntegrityViolationException... causes) {
    super(causes.length > 0 ? causes[0].getMessage() : "constraints failed");
  }
}
