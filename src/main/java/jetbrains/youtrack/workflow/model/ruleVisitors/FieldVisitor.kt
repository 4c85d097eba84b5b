package jetbrains.youtrack.workflow.model.ruleVisitors

import jetbrains.youtrack.workflow.requirement.FieldRequirement
import org.mozilla.javascript.NativeObject

/**
 *
 * field {
 *   name : string
 * }
 *
 * // yields a field requirement without a type requirement
 */
class FieldVisitor : ObjectVisitor<FieldRequirement, NativeObject>(setOf("field")) {

  override fun visit(o: NativeObject, ctx: VisitingContext): FieldRequirement {
    // The name is optional here; when it is missing, FieldRequirement gets null.
    return FieldRequirement(o.getProperty(ctx.toFqn("name")))
  }
}
