// Stand-in for the host's web framework: makes the controller of a named action; the action
// dispatcher finds factories by name.
package jetbrains.mps.webr.runtime.templateComponent;

public abstract class ActionFactory {
  private final String actionName;

  public ActionFactory(String actionName) {
    this.actionName = actionName;
  }

  public String getActionName() {
    return actionName;
  }

  public abstract ActionController createAction(String idParameter, String windowId);
}
