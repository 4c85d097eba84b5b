// Stand-in for the host's scripting model: prepares a scope for scripts loaded outside a workflow
// run (old MPS rules): a console and require for the modules of the host and scripts by full
// name; see README, "Stand-ins".
package jetbrains.youtrack.scripts.model;

import jetbrains.youtrack.scripts.sandbox.Logger;
import jetbrains.youtrack.scripts.sandbox.ScriptModules;

import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class InitialScriptLoader {
  /** Puts console and require into the scope; the context is given back to evaluate the script with. */
  public static Context loadInitialScript(Context cx, Scriptable scope) {
    ScriptableObject.putProperty(scope, "console", Context.javaToJS(new Logger(LogFactory.getLog("scripts"), "script"), scope));
    ScriptableObject.putProperty(scope, "require", new ScriptModules(scope).requireFunction(null));
    return cx;
  }
}
