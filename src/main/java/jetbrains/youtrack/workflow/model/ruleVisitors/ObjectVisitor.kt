/*
 * Defines the base reader that turns a script object into a model value. VisitingContext carries
 * the rule name and a dotted property path. Visitors resolve property names through toFqn. Nested
 * visits go through the global registry and can extend the path temporarily.
 */
package jetbrains.youtrack.workflow.model.ruleVisitors

import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException

/**
 * Reads a script object into a model value; registered in ObjectVisitors under each of its keys.
 */

abstract class ObjectVisitor<T, O>(val keys: Set<String>) {

  abstract fun visit(o: O, ctx: VisitingContext): T

  companion object {
    /**
     * The causes are passed as a single array element, after the rule name and the message.
     */
    fun constructException(ruleName: String, message: String, vararg cause: Exception): LocalizedLogicException {
      return LocalizedLogicException(LocalizationObject("ObjectVisitor.Error_while_loading_script_for_rule_{0}_{1}", arrayOf(ruleName, message, cause)))
    }
  }


  class VisitingContext(ruleName: String) {
    val ruleName: String = ruleName
    private var currentPath = ""

    /**
     * Resolves the visitor through the registry bean on every call; an unknown key throws.
     */
    fun visit(visitorKey: String, o: Any): Any? {
      return getObjectVisitors()[visitorKey].visit(o, this)
    }

    /**
     * From path "a", suffix "c" gives "a.c" during the call, and "a" is restored afterwards. If
     * the nested visit throws, the restore line is not reached. An empty suffix keeps the path
     * unchanged.
     */
    fun visit(visitorKey: String, o: Any, pathSuffix: String): Any? {
      val old = currentPath
      if (pathSuffix.isNotEmpty()) {
        currentPath = currentWithDot() + pathSuffix
      }
      val result = visit(visitorKey, o)
      currentPath = old
      return result
    }

    fun toFqn(name: String) = currentWithDot() + name

    /**
     * For example, "a" becomes "a.", while "" and "a." stay as they are, so toFqn("b") gives "a.b"
     * or "b".
     */
    private fun currentWithDot(): String = if (currentPath.isEmpty() || currentPath.endsWith(".")) currentPath else "$currentPath."
  }
}
