// Stand-in for the host's scripting model: the scripting context of the current thread (bean
// "scriptingContextHolder"); see README, "Stand-ins".
package jetbrains.youtrack.scripts.model;

public class ScriptingContextHolder {
  private final ThreadLocal<AbstractScriptingContext> current = new ThreadLocal<AbstractScriptingContext>();

  /** The thread's current context, or null. */
  public AbstractScriptingContext get() {
    return current.get();
  }

  public void set(AbstractScriptingContext context) {
    current.set(context);
  }

  public void remove() {
    current.remove();
  }
}
