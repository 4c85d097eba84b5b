// Stand-in for the host's command framework: applies one parsed command to an issue; see README, "Stand-ins".
package jetbrains.youtrack.api.commands;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IField;

public interface ICommandExecutor {
  /**
   * Applies the command to the issue, in the caller's transaction.
   */
  void execute(Entity entity);

  /**
   * The command as shown to the user (HTML).
   */
  String getPresentation();

  String getDebugDescription();

  /**
   * A tail command is applied after the other commands of the line.
   */
  boolean isTailCommand();

  IField getField();
}
