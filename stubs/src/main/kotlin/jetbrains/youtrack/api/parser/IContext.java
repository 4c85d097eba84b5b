// Stand-in for the host's command parser: what a command or search applies to; see README, "Stand-ins".
package jetbrains.youtrack.api.parser;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.youtrack.core.security.Operation;

/**
 * The selection a command line is parsed for: the selected issues and the projects in scope.
 * SelectionContext is the plain implementation.
 */
public interface IContext {
  /**
   * What the line is parsed for.
   */
  enum Activity {
    SEARCH,
    COMMAND
  }

  Iterable<Entity> getSelectedIssues();

  Iterable<Entity> getSelectedProjects();

  /**
   * Whether the condition holds for every selected project (true when there is none).
   */
  boolean allSelectedProjects(_FunctionTypes._return_P1_E0<Boolean, Entity> condition);

  /**
   * Whether the condition holds for every selected issue (true when there is none).
   */
  boolean allSelectedIssues(_FunctionTypes._return_P1_E0<Boolean, Entity> condition);

  /**
   * Whether the current user may perform the operation on every selected issue.
   */
  boolean isSelectedIssuesAccessible(Operation operation);
}
