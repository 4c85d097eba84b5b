/*
 * Reads a fieldValue object as its name alone; a missing name throws NullPointerException.
 */
package jetbrains.youtrack.workflow.model.ruleVisitors

import org.mozilla.javascript.NativeObject

class FieldValueVisitor : ObjectVisitor<String, NativeObject>(setOf("fieldValue")) {
  override fun visit(o: NativeObject, ctx: VisitingContext) = o.getProperty<String>(ctx.toFqn("name"))!!
}
