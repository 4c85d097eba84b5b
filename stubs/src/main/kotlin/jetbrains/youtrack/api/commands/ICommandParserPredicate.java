// Stand-in for the host's command framework: where in a command line a value was found; see README, "Stand-ins".
package jetbrains.youtrack.api.commands;

import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;

public interface ICommandParserPredicate {
  /**
   * The command type before the value ("add", "remove"), or null.
   */
  PredefinedCommandType getCommandType();

  /**
   * The field named before the value, or null when the value stands alone.
   */
  IField getField();

  IContext getContext();

  /**
   * The commands parsed so far.
   */
  ICommandList getCommandList();
}
