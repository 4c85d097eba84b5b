/*
 * Turns a requirement script object into a FieldRequirement carrying a TypeRequirement. The type
 * name is stripped of its ".fieldType" suffix and checked against the primitive types. Every entry
 * other than type, name and multi becomes a key-to-value pair in the type's ctxKeys and values.
 */
package jetbrains.youtrack.workflow.model.ruleVisitors

import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType
import jetbrains.youtrack.workflow.requirement.FieldRequirement
import jetbrains.youtrack.workflow.requirement.Requirement
import jetbrains.youtrack.workflow.requirement.TypeRequirement
import org.mozilla.javascript.NativeObject

/**
 * requirement {
 *   type : string!          // a trailing ".fieldType" is removed
 *   name : string
 *   multi : boolean = false
 *   ...valueSpec            // any other entries
 * }
 *
 * valueSpec => - nested object {
 *                - type is "User.fieldType" => login
 *                - else => name
 *                (the entry key when the property is missing)
 *              }
 *              - else => the entry key
 */

class FieldRequirementVisitor : ObjectVisitor<Requirement, NativeObject>(setOf("requirement")) {
  override fun visit(o: NativeObject, ctx: VisitingContext): Requirement {
    val type: String = o.getRequiredProperty(ctx.toFqn("type"))
    val fieldName: String? = o.getProperty(ctx.toFqn("name"))
    // An absent multi stays null here and becomes false on the type requirement.
    val multi: Boolean? = o.getProperty(ctx.toFqn("multi"))
    val ctx2Val = o
      .entries
      .filter { !predefinedKeys.contains(it.key) }
      .map {
        // A non-string entry key fails this cast with ClassCastException.
        val key = it.key as String
        val value = it.value
        // For example, with type "User.fieldType" the entry owner: {login: "root"} gives owner to
        // root. With any other type, the nested name is read instead. A plain value, or a nested
        // object without that property, gives the key itself.
        val property = if (value !is NativeObject) key else value.getProperty<String>(ctx.toFqn("login".takeIf { type == "User.fieldType" } ?: "name")) ?: key
        key to property
      }
      .toMap()

    // For "Priority.fieldType" this is 8, so the name becomes "Priority". A type without the
    // suffix is kept whole.
    val suffixStart = type.indexOf(".fieldType")
    val requirement = FieldRequirement(fieldName)
    val typeRequirement = TypeRequirement()
    typeRequirement.name = if (suffixStart == -1) type else type.substring(0, suffixStart)
    typeRequirement.multiple = multi ?: false
    typeRequirement.primitive = YPrimitiveType.getPrimitiveTypes().contains(typeRequirement.name)
    // Both come from the same insertion-ordered map, so keys and values line up by position.
    typeRequirement.ctxKeys = ctx2Val.keys
    typeRequirement.values = ctx2Val.values
    requirement.type = typeRequirement
    return requirement
  }
}

/**
 * Matched against raw entry keys, not against their toFqn form.
 */
private val predefinedKeys = setOf("type", "name", "multi")
