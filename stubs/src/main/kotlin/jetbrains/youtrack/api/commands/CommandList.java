// Stand-in for the host's command framework: a plain list of parsed commands; see README, "Stand-ins".
package jetbrains.youtrack.api.commands;

import java.util.ArrayList;
import java.util.List;

public class CommandList implements ICommandList {
  private final List<ICommand> commands = new ArrayList<ICommand>();

  public Iterable<ICommand> getCommands() {
    return commands;
  }

  public void add(ICommand command) {
    commands.add(command);
  }
}
