// Stand-in for the host's command framework: a parsed command with its executor; see README, "Stand-ins".
package jetbrains.youtrack.api.commands;

public class Command implements ICommand {
  private final ICommandExecutor executor;

  public Command(ICommandExecutor executor) {
    this.executor = executor;
  }

  public ICommandExecutor getCommandExecutor() {
    return executor;
  }
}
