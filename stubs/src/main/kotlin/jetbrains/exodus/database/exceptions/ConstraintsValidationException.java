// Stand-in for the host's data store: thrown by a flush whose constraints fail.
package jetbrains.exodus.database.exceptions;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class ConstraintsValidationException extends RuntimeException {
  private final Set<DataIntegrityViolationException> causes;

  public ConstraintsValidationException(DataIntegrityViolationException... causes) {
    super(causes.length > 0 ? causes[0].getMessage() : "constraints failed");
    this.causes = new LinkedHashSet<>(Arrays.asList(causes));
  }

  public Set<DataIntegrityViolationException> getCauses() {
    return causes;
  }
}
