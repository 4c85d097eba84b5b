// Stand-in for the host's script runner: the results of a script run, by key; see README, "Stand-ins".
package jetbrains.youtrack.scripts.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleEvalStatus implements EvaluationStatus {
  private final Map<String, Object> outputs = new LinkedHashMap<String, Object>();

  public SimpleEvalStatus() {
  }

  public void setOutput(String key, Object value) {
    outputs.put(key, value);
  }

  public Object getOutput(String key) {
    return outputs.get(key);
  }
}
