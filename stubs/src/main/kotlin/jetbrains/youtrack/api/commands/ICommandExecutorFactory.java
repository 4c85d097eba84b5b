// Stand-in for the host's command framework: a parsed value that can make an executor; see README, "Stand-ins".
package jetbrains.youtrack.api.commands;

import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;

/**
 * Implemented by field values that are commands by themselves. The parser asks canCreateExecutor()
 * with the predicate of the place the value was found at, and then create().
 */
public interface ICommandExecutorFactory {
  boolean canCreateExecutor(ICommandParserPredicate predicate);

  /**
   * commandType and field are null when the line gave none.
   */
  ICommandExecutor create(ICommandList commandList, PredefinedCommandType commandType, IField field, IContext context);
}
