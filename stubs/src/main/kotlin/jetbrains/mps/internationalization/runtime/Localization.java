// Stand-in for the host's localization runtime: a text that is rendered when asked for; see README, "Stand-ins".
package jetbrains.mps.internationalization.runtime;

public interface Localization {
  String getDefaultMessage();
}
