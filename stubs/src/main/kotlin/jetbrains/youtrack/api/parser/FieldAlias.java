// Stand-in for the host's command parser: a name of a field in a command line; see README, "Stand-ins".
package jetbrains.youtrack.api.parser;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * One name of a field, with its flags. Aliases with a lower priority are tried first.
 */
public class FieldAlias {
  private final int priority;
  private final String alias;
  private final Set<AliasFlag> flags = EnumSet.noneOf(AliasFlag.class);

  public FieldAlias(int priority, String alias, AliasFlag[] flags) {
    this.priority = priority;
    this.alias = alias;
    this.flags.addAll(Arrays.asList(flags));
  }

  public int getPriority() {
    return priority;
  }

  public String getAlias() {
    return alias;
  }

  public boolean isCommand() {
    return flags.contains(AliasFlag.COMMAND);
  }

  public boolean isPresentation() {
    return flags.contains(AliasFlag.PRESENTATION);
  }
}
