// Stand-in for the host's command parser: where a prefix tree's values may appear; see README, "Stand-ins".
package jetbrains.youtrack.api.parser;

public enum TreeKeyLocation {
  /** The values may follow their field's name or stand alone. */
  NORMAL
}
