package jetbrains.youtrack.workflow.model;

/**
 * Called with a property name and its value; returns the processed value.
 */
public interface ScriptOutputProcessor {
  Object process(String property, Object value);
}
