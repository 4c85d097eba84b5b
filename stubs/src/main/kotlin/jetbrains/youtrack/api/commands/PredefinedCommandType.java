// Stand-in for the host's command framework: the command words that qualify a field command; see README, "Stand-ins".
package jetbrains.youtrack.api.commands;

/**
 * "add <field> <value>" and "remove <field> <value>". Each word is itself a command without an
 * executor (getCommand()), which the parser puts into the command list before the field command.
 */
public enum PredefinedCommandType {
  add,
  remove;

  private final ICommand command = new ICommand() {
    public ICommandExecutor getCommandExecutor() {
      return null;
    }

    @Override
    public String toString() {
      return name();
    }
  };

  public ICommand getCommand() {
    return command;
  }
}
