// Stand-in for the host's scripting sandbox: named values a script run puts into the script's
// parent scope; see README, "Stand-ins".
package jetbrains.youtrack.scripts.sandbox;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractEvaluationParameters {
  private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

  public Map<String, Object> getParameters() {
    return parameters;
  }
}
