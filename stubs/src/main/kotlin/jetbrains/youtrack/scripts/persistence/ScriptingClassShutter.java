// Stand-in for the host's scripting sandbox: the Java classes scripts may see: the listed classes
// and every class of the listed packages; see README, "Stand-ins".
package jetbrains.youtrack.scripts.persistence;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.mozilla.javascript.ClassShutter;

public class ScriptingClassShutter implements ClassShutter {
  private static final Set<String> CLASSES = Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(
      "java.lang.Object", "java.lang.String", "java.lang.Boolean", "java.lang.Integer", "java.lang.Long", "java.lang.Double",
      "java.lang.Float", "java.lang.Short", "java.lang.Byte", "java.lang.Character", "java.lang.Number", "java.lang.Iterable",
      "java.lang.Throwable", "java.lang.Exception", "java.lang.RuntimeException", "java.lang.IllegalArgumentException",
      "java.lang.IllegalStateException", "java.lang.NullPointerException",
      "java.util.Collection", "java.util.List", "java.util.ArrayList", "java.util.Set", "java.util.HashSet", "java.util.LinkedHashSet",
      "java.util.Map", "java.util.HashMap", "java.util.LinkedHashMap", "java.util.Iterator", "java.util.Date")));
  private static final Set<String> PACKAGES = Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(
      "jetbrains.youtrack.scripts.wrappers", "jetbrains.youtrack.scripts.model", "jetbrains.youtrack.scripts.sandbox",
      "jetbrains.youtrack.api.workflow.wrappers")));

  public Set<String> getAllowedPackages() {
    return PACKAGES;
  }

  public Set<String> getAllowedClasses() {
    return CLASSES;
  }

  public boolean visibleToScripts(String fullClassName) {
    if (getAllowedClasses().contains(fullClassName) || isMadeByRhino(fullClassName)) {
      return true;
    }
    String outer = fullClassName.contains("$") ? fullClassName.substring(0, fullClassName.indexOf('$')) : fullClassName;
    if (getAllowedClasses().contains(outer)) {
      return true;
    }
    int dot = outer.lastIndexOf('.');
    return dot > 0 && getAllowedPackages().contains(outer.substring(0, dot));
  }

  /**
   * The classes Rhino makes when a script implements a Java interface (a function or an object
   * handed to an interface parameter, or `new SomeInterface({...})`): a proxy or an "adapterN"
   * class; the interface itself was reached through this shutter.
   */
  private static boolean isMadeByRhino(String fullClassName) {
    return fullClassName.matches("(jdk\\.proxy\\d+|com\\.sun\\.proxy)\\.\\$Proxy\\d+") || fullClassName.matches("adapter\\d+");
  }
}
