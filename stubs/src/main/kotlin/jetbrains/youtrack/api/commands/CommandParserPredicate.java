// Stand-in for the host's command framework: a plain predicate for a value found in a line; see README, "Stand-ins".
package jetbrains.youtrack.api.commands;

import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;

public class CommandParserPredicate implements ICommandParserPredicate {
  private final PredefinedCommandType commandType;
  private final IField field;
  private final IContext context;
  private final ICommandList commandList;

  public CommandParserPredicate(PredefinedCommandType commandType, IField field, IContext context, ICommandList commandList) {
    this.commandType = commandType;
    this.field = field;
    this.context = context;
    this.commandList = commandList;
  }

  public PredefinedCommandType getCommandType() {
    return commandType;
  }

  public IField getField() {
    return field;
  }

  public IContext getContext() {
    return context;
  }

  public ICommandList getCommandList() {
    return commandList;
  }
}
