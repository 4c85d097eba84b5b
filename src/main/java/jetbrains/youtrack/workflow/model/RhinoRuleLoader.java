/*
 * Evaluates JavaScript through Rhino. Each call enters a context from the injected factory and
 * builds a fresh sealed standard scope, so scripts share no globals. Each call also loads the
 * initial script before running its own code. load expects the script to leave a global "rule"
 * wrapping a Java Rule. eval returns the script's value, unwrapped when it is a Java object. Both
 * convert any failure through handleException. setContextFactory must be called before either.
 */
package jetbrains.youtrack.workflow.model;

import java.util.Locale;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.youtrack.scripts.model.InitialScriptLoader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;

public class RhinoRuleLoader {
  private ContextFactory contextFactory;

  public RhinoRuleLoader() {
  }

  public Rule load(final String script, final String scriptName) {
    // Mutable holder so the anonymous callback can hand its result back to this method.
    final Wrappers._T<Rule> res = new Wrappers._T<Rule>(null);
    runInContext(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Context ctx = Context.getCurrentContext();
        try {
          Scriptable scope = ctx.initStandardObjects(null, true);
          // The object returned by loadInitialScript evaluates the rule script in the same scope,
          // so the script sees the initial definitions.
          InitialScriptLoader.loadInitialScript(ctx, scope).evaluateString(scope, script, scriptName, 1, null);
          // the script is expected to define a global "rule" variable
          Object ruleObject = ctx.evaluateString(scope, "rule;", scriptName, 1, null);
          // If "rule" is not a wrapped Rule, the cast throws and the catch converts it through
          // handleException.
          res.value = (Rule) ((NativeJavaObject) ruleObject).unwrap();
        } catch (Throwable e) {
          throw RhinoRuleLoader.handleException(e);
        }
      }
    });
    return res.value;
  }

  public Object eval(final String script, final String scriptName) {
    final Wrappers._T<Object> res = new Wrappers._T<Object>(null);
    runInContext(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Context ctx = Context.getCurrentContext();
        try {
          Scriptable scope = ctx.initStandardObjects(null, true);
          InitialScriptLoader.loadInitialScript(ctx, scope);
          res.value = ctx.evaluateString(scope, script, scriptName, 1, null);
        } catch (Throwable e) {
          throw RhinoRuleLoader.handleException(e);
        }
      }
    });
    // Unwrapping happens after the context has exited, since it needs only the wrapper object.
    if (res.value instanceof NativeJavaObject) {
      res.value = ((NativeJavaObject) res.value).unwrap();
    }
    return res.value;
  }

  public ContextFactory getContextFactory() {
    return contextFactory;
  }

  public void setContextFactory(ContextFactory contextFactory) {
    this.contextFactory = contextFactory;
  }

  public void runInContext(_FunctionTypes._void_P0_E0 run) {
    // Binds a context to the current thread; the finally exit releases it even when the callback
    // throws.
    contextFactory.enterContext();
    try {
      run.invoke();
    } finally {
      Context.exit();
    }
  }

  public void ensureLocale(Locale locale) {
  }

  public void reset() {
  }

  /**
   * Normalises script failures to unchecked exceptions. A JS throw of a non-Throwable value, e.g.
   * a string, returns the JavaScriptException itself. A thrown Java exception is unwrapped. A
   * WrappedException yields its inner exception. A checked exception becomes the cause of a new
   * RuntimeException.
   */
  public static RuntimeException handleException(Throwable e) {
    if (e instanceof JavaScriptException) {
      Object value = ((JavaScriptException) e).getValue();
      if (value instanceof NativeJavaObject) {
        value = ((NativeJavaObject) value).unwrap();
      }
      if (!(value instanceof Throwable)) {
        return (JavaScriptException) e;
      }
      e = (Throwable) value;
    }
    if (e instanceof WrappedException) {
      e = ((WrappedException) e).getWrappedException();
    }
    if (e instanceof RuntimeException) {
      return (RuntimeException) e;
    }
    return new RuntimeException(e);
  }

  public static void assertContextExists() {
    // Checked only when JVM assertions are enabled.
    assert Context.getCurrentContext() != null;
  }
}
