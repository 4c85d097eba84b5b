// Stand-in for the host's script wrappers: turns script values into Java values and back; see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.UniqueTag;
import org.mozilla.javascript.Wrapper;

public final class ScriptValues {
  private ScriptValues() {
  }

  /** A script value as Java sees it: undefined is null, JS strings are Strings, arrays Lists, wrapped Java objects themselves. */
  public static Object toJava(Object value) {
    if (value == null || value == Undefined.instance || value == UniqueTag.NOT_FOUND || value == UniqueTag.NULL_VALUE) {
      return null;
    }
    if (value instanceof Wrapper) {
      return ((Wrapper) value).unwrap();
    }
    if (value instanceof CharSequence) {
      return value.toString();
    }
    if (value instanceof NativeArray) {
      List<Object> list = new ArrayList<Object>();
      for (Object item : (NativeArray) value) {
        list.add(toJava(item));
      }
      return list;
    }
    return value;
  }

  /**
   * A Java value for a script: wrappers and sequences join the scope (their prototype is the
   * scope's Object or Array prototype), strings, numbers and booleans are script values, other
   * objects are Java objects (as the class shutter allows).
   */
  public static Object toScript(Object value, Scriptable scope) {
    if (value == null) {
      return null;
    }
    if (value instanceof AbstractScriptable) {
      ((AbstractScriptable) value).joinScope(scope);
      return value;
    }
    if (value instanceof Scriptable || value instanceof String || value instanceof Number || value instanceof Boolean) {
      return value;
    }
    if (value instanceof Character) {
      return value.toString();
    }
    return Context.javaToJS(value, ScriptableObject.getTopLevelScope(scope));
  }

  public static Object[] toJava(Object[] args) {
    Object[] result = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      result[i] = toJava(args[i]);
    }
    return result;
  }
}
