// Stand-in for the host's scripting model: knows which script names are shipped ones; see README, "Stand-ins".
package jetbrains.youtrack.scripts.model;

public interface PredefinedScriptsAware {
  boolean isPredefinedScriptName(String name);
}
