/*
 * Predicate a workflow rule evaluates against an event context.
 */
package jetbrains.youtrack.workflow.model;

public interface Guard {
  boolean guard(EventContext context);
}
