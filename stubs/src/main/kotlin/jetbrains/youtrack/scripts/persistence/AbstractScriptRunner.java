// Stand-in for the host's script runner: evaluates a Script entity with Rhino, in a context of the
// runner's factory, in a sealed standard scope (the parent scope) under an environment scope that
// the runner fills (initParentScope, initEnvironment), as a CommonJS module of its workflow
// (ScriptModules), then hands the module's exports to transform; see README, "Stand-ins".
package jetbrains.youtrack.scripts.persistence;

import java.util.Map;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.accessControl.AccessControlDomain;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.scripts.model.OperationMode;
import jetbrains.youtrack.scripts.sandbox.AbstractEvaluationParameters;
import jetbrains.youtrack.scripts.sandbox.Logger;
import jetbrains.youtrack.scripts.sandbox.ScriptModules;

import org.apache.commons.logging.Log;
import org.apache.log4j.MDC;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public abstract class AbstractScriptRunner {
  public AbstractScriptRunner() {
  }

  public abstract Log getLogger();

  public abstract ContextFactory getContextFactory();

  /** The kind of code the scripts of this runner are (current during a run, see OperationMode). */
  public abstract AccessControlDomain getAccessControlDomain();

  /** Turns the exports of the evaluated script into the run's result (in the status). */
  protected abstract void transform(Entity script, Scriptable scope, EvaluationStatus status);

  /** Fills the parent scope: here, the evaluation parameters by name. */
  protected void initParentScope(ScriptableObject parentScope, AbstractEvaluationParameters params, EvaluationStatus status) {
    if (params != null) {
      for (Map.Entry<String, Object> parameter : params.getParameters().entrySet()) {
        parentScope.put(parameter.getKey(), parentScope, Context.javaToJS(parameter.getValue(), parentScope));
      }
    }
  }

  /** Fills the environment scope, whose members are the globals of the scripts. */
  protected void initEnvironment(ScriptableObject env) {
  }

  public void run(Entity script, AbstractEvaluationParameters params, EvaluationStatus status) {
    String fullName = new ScriptFullName(script).toString();
    Context cx = getContextFactory().enterContext();
    AccessControlDomain previousDomain = OperationMode.enter(getAccessControlDomain());
    MDC.put(Logger.MDC_SCRIPT_ID_KEY, script.getId().toString());
    MDC.put(Logger.MDC_ROOT_SCRIPT_NAME_KEY, fullName);
    try {
      ScriptableObject parentScope = cx.initStandardObjects(null, true);
      initParentScope(parentScope, params, status);
      NativeObject env = new NativeObject();
      env.setPrototype(parentScope);
      env.setParentScope(null);
      env.defineProperty("console", Context.javaToJS(new Logger(getLogger(), fullName), parentScope), ScriptableObject.READONLY);
      initEnvironment(env);
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("Evaluating " + fullName + " (" + length(script) + " chars)");
      }
      Scriptable exports = new ScriptModules(env).evaluate(cx, script);
      transform(script, exports, status);
    } finally {
      MDC.remove(Logger.MDC_ROOT_SCRIPT_NAME_KEY);
      MDC.remove(Logger.MDC_SCRIPT_ID_KEY);
      OperationMode.restore(previousDomain);
      Context.exit();
    }
  }

  private static int length(Entity script) {
    String text = PrimitiveAssociationSemantics.getBlobAsString(script, "script");
    return text == null ? 0 : text.length();
  }
}
