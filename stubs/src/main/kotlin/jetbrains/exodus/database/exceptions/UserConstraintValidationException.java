// Stand-in for the host's data store: a constraint broken by the user's data.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;

public class UserConstraintValidationException extends DataIntegrityViolationException {
  public UserConstraintValidationException(String message) {
    super(message);
  }

  public UserConstraintValidationException(String message, TransientEntity source) {
    super(message, source);
  }
}
