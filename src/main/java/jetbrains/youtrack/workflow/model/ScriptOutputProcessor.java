package jetbrains.youtrack.workflow.model;

/**
 * Called with a script's name and the scope the script ran in; returns the rule read from it.
 */
public interface ScriptOutputProcessor {
  Object process(String name, Object scope);
}
