// Stand-in for the host's data store: a listener that each flush calls.
package jetbrains.exodus.database;

import java.util.Set;

import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;

public interface TransientStoreSessionListener {
  default void beforeFlushBeforeConstraints(TransientStoreSession session, Set<TransientEntityChange> changes) {
  }

  default void beforeFlushAfterConstraints(TransientStoreSession session, Set<TransientEntityChange> changes) {
  }

  default void afterConstraintsFail(TransientStoreSession session, Set<DataIntegrityViolationException> violations) {
  }

  default void flushed(TransientStoreSession session, Set<TransientEntityChange> changes) {
  }
}
