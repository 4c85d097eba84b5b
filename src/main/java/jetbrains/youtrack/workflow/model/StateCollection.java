/*
 * Looks up a SimpleState by a path of state names given as varargs.
 */
package jetbrains.youtrack.workflow.model;

public interface StateCollection {
  SimpleState get(String... path);
}
