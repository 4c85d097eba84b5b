// Stand-in for the host's script wrappers: a Java object that scripts use like a JS object: its
// members are looked up by name, its methods are functions; see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;

public abstract class AbstractScriptable implements Scriptable {
  private Scriptable prototype;
  private Scriptable parentScope;

  /** A method for scripts: Java arguments in, a Java result out. */
  public interface Method {
    Object call(Object[] args);
  }

  /**
   * A script function that calls a method with the arguments as Java values. Java exceptions
   * reach the script as wrapped exceptions (catchable there; RhinoRuleLoader.handleException
   * unwraps them).
   */
  public static BaseFunction function(final String name, final Method method) {
    return new BaseFunction() {
      @Override
      public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        try {
          return ScriptValues.toScript(method.call(ScriptValues.toJava(args)), scope);
        } catch (RuntimeException e) {
          throw Context.throwAsScriptRuntimeEx(e);
        }
      }

      @Override
      public String getFunctionName() {
        return name;
      }
    };
  }

  /** Whether scripts see the member: a value, a function or NOT_FOUND. */
  protected abstract Object getMember(String name, Scriptable scope);

  protected abstract void putMember(String name, Object value);

  protected Object getIndexed(int index) {
    return NOT_FOUND;
  }

  protected void putIndexed(int index, Object value) {
  }

  protected Object[] memberIds() {
    return new Object[0];
  }

  /** The prototype is the scope's Object prototype (Array's for sequences). */
  protected Scriptable prototypeIn(Scriptable scope) {
    return ScriptableObject.getObjectPrototype(scope);
  }

  void joinScope(Scriptable scope) {
    if (parentScope == null && scope != null) {
      parentScope = ScriptableObject.getTopLevelScope(scope);
      prototype = prototypeIn(parentScope);
    }
  }

  /** The scope the object is used in: its own, the one it is reached from, or that of the running script. */
  private Scriptable scope(Scriptable start) {
    if (parentScope != null) {
      return parentScope;
    }
    if (start != null && start != this) {
      return ScriptableObject.getTopLevelScope(start);
    }
    Context cx = Context.getCurrentContext();
    if (cx != null && ScriptRuntime.hasTopCall(cx)) {
      joinScope(ScriptRuntime.getTopCallScope(cx));
    }
    return parentScope;
  }

  @Override
  public String getClassName() {
    return getClass().getSimpleName();
  }

  @Override
  public Object get(String name, Scriptable start) {
    Object value;
    try {
      value = getMember(name, scope(start));
    } catch (RuntimeException e) {
      throw Context.throwAsScriptRuntimeEx(e);
    }
    if (value == NOT_FOUND) {
      return NOT_FOUND;
    }
    Scriptable scope = scope(start);
    if (value instanceof BaseFunction && scope != null && ((BaseFunction) value).getParentScope() == null) {
      ScriptRuntime.setFunctionProtoAndParent((BaseFunction) value, scope);
    }
    return scope == null ? value : ScriptValues.toScript(value, scope);
  }

  @Override
  public Object get(int index, Scriptable start) {
    Object value = getIndexed(index);
    Scriptable scope = scope(start);
    return value == NOT_FOUND || scope == null ? value : ScriptValues.toScript(value, scope);
  }

  @Override
  public boolean has(String name, Scriptable start) {
    return getMember(name, scope(start)) != NOT_FOUND;
  }

  @Override
  public boolean has(int index, Scriptable start) {
    return getIndexed(index) != NOT_FOUND;
  }

  @Override
  public void put(String name, Scriptable start, Object value) {
    try {
      putMember(name, ScriptValues.toJava(value));
    } catch (RuntimeException e) {
      throw Context.throwAsScriptRuntimeEx(e);
    }
  }

  @Override
  public void put(int index, Scriptable start, Object value) {
    putIndexed(index, ScriptValues.toJava(value));
  }

  @Override
  public void delete(String name) {
  }

  @Override
  public void delete(int index) {
  }

  @Override
  public Scriptable getPrototype() {
    return prototype;
  }

  @Override
  public void setPrototype(Scriptable prototype) {
    this.prototype = prototype;
  }

  @Override
  public Scriptable getParentScope() {
    return parentScope;
  }

  @Override
  public void setParentScope(Scriptable parent) {
    this.parentScope = parent;
  }

  @Override
  public Object[] getIds() {
    return memberIds();
  }

  @Override
  public Object getDefaultValue(Class<?> hint) {
    if (hint == Boolean.class) {
      return Boolean.TRUE;
    }
    return toString();
  }

  @Override
  public boolean hasInstance(Scriptable instance) {
    return false;
  }
}
