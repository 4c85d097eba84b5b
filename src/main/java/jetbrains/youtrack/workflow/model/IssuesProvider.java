/*
 * Supplies the issue entities belonging to a given project.
 */
package jetbrains.youtrack.workflow.model;

import jetbrains.exodus.entitystore.Entity;

public interface IssuesProvider {
  Iterable<Entity> getIssues(Entity project);
}
