// Stand-in for the host's web framework: one run of an action with the request's parameters.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.HashMap;
import java.util.Map;

import webr.framework.runtime.response.ResponseAction;

public abstract class ActionController {
  private final String kind;
  private final String windowId;
  private final ActionFactory factory;
  private final Map<String, String> parameters = new HashMap<>();
  private IdParameter idParameter;

  public ActionController(String kind, String windowId, ActionFactory factory) {
    this.kind = kind;
    this.windowId = windowId;
    this.factory = factory;
  }

  public void setIdParameter(IdParameter idParameter) {
    this.idParameter = idParameter;
    if (idParameter.getValue() != null) {
      parameters.put(idParameter.getName(), idParameter.getValue());
    }
  }

  protected String[] getActionParameterNames() {
    return new String[0];
  }

  protected abstract ResponseAction doEnterAction();

  public Map<String, String> getActionParameters() {
    return parameters;
  }

  /** Takes the action's parameters from the request's and runs it. */
  public ResponseAction enter(Map<String, String[]> requestParameters) {
    for (String name : getActionParameterNames()) {
      String[] values = requestParameters.get(name);
      if (values != null && values.length > 0) {
        parameters.put(name, values[0]);
      }
    }
    return doEnterAction();
  }
}
