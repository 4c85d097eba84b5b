// Stand-in for the host's data store: a broken constraint found by a flush.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;

public class DataIntegrityViolationException extends RuntimeException {
  public DataIntegrityViolationException(String message) {
    super(message);
  }

  /** The entity is not kept: nothing reads it. */
  public DataIntegrityViolationException(String message, TransientEntity source) {
    super(message);
  }
}
