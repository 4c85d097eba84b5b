// Stand-in for the host's scripting model: the context of one script run (an event on an issue, a
// check...): it makes the script views of multi-valued properties and temp files; see README, "Stand-ins".
package jetbrains.youtrack.scripts.model;

import java.io.File;
import java.io.IOException;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.ValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence;
import jetbrains.youtrack.scripts.wrappers.MutableIterableWrapper;

public abstract class AbstractScriptingContext implements IterableWrapperFactory {
  public AbstractScriptingContext() {
  }

  /**
   * The script view of a multi-valued property of the owner. Adding and removing values writes
   * the property through the resolver at once, so later reads in the run see the change.
   */
  public WorkflowSequence getMutableIterableWrapper(Entity owner, ValueResolver resolver, Iterable<?> items) {
    return new MutableIterableWrapper(owner, resolver, items);
  }

  /** The collection changes of the run are written when made; nothing is left to apply. */
  public void applyIterableChanges() {
  }

  /** A temp file of the run (removed when the program ends). */
  public File createTempFile(String prefix, String suffix) throws IOException {
    File file = File.createTempFile(prefix, suffix);
    file.deleteOnExit();
    return file;
  }
}
