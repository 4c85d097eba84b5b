// Stand-in for the host's data store: a broken constraint found by a flush.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;

public class DataIntegrityViolationException extends RuntimeException {
  private final TransientEntity source;

  public DataIntegrityViolationException(String message) {
    this(message, null);
  }

  public DataIntegrityViolationException(String message, TransientEntity source) {
    super(message);
    this.source = source;
  }

  public TransientEntity getSource() {
    return source;
  }
}
