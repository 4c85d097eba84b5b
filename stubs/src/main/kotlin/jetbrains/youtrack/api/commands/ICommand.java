// Stand-in for the host's command framework: one command of a parsed command line; see README, "Stand-ins".
package jetbrains.youtrack.api.commands;

public interface ICommand {
  /**
   * What applies the command, or null for a command that only qualifies the others (e.g. "add").
   */
  ICommandExecutor getCommandExecutor();
}
