// Stand-in for the host's command parser: what a field alias is used for; see README, "Stand-ins".
package jetbrains.youtrack.api.parser;

public enum AliasFlag {
  /** The alias is the field's display text. */
  PRESENTATION,
  /** The alias is a word that names the field in a command line. */
  COMMAND
}
