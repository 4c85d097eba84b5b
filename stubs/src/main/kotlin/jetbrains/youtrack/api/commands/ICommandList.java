// Stand-in for the host's command framework: the commands of a command line; see README, "Stand-ins".
package jetbrains.youtrack.api.commands;

public interface ICommandList {
  Iterable<ICommand> getCommands();
}
