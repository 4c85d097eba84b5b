/*
 * run() registers this instance under the PrimitiveScriptParameter type; it adds no fields or
 * constructor methods.
 */
package jetbrains.youtrack.workflow.persistent;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class PrimitiveScriptParameterImpl extends ScriptParameterImpl {
  private static String __ENTITY_TYPE__ = "PrimitiveScriptParameter";

  public PrimitiveScriptParameterImpl() {
    super();
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

}
