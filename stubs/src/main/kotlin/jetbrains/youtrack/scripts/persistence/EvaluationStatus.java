// Stand-in for the host's script runner: where a script run leaves its results; see README, "Stand-ins".
package jetbrains.youtrack.scripts.persistence;

public interface EvaluationStatus {
  void setOutput(String key, Object value);

  Object getOutput(String key);
}
