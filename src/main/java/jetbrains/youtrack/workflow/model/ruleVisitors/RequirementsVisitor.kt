/*
 * Converts a requirements object into a list of type requirements. Each entry is classified by its
 * type: field and link types go through other registered visitors, and every other type becomes a
 * named type requirement. FieldRequirement results are attached to an Issue type requirement, and
 * type requirements sharing a name are merged, so the returned list holds one entry per type name.
 */
package jetbrains.youtrack.workflow.model.ruleVisitors

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl
import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.workflow.requirement.FieldRequirement
import jetbrains.youtrack.workflow.requirement.Requirement
import jetbrains.youtrack.workflow.requirement.TypeRequirement
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable

class RequirementsVisitor : ObjectVisitor<List<TypeRequirement>, NativeObject>(setOf("requirements")) {

  override fun visit(o: NativeObject, ctx: VisitingContext): List<TypeRequirement> {
    val issueReq = TypeRequirement("Issue")
    // Keys are cast to String and values to NativeObject, so an entry whose value is not an object
    // fails with a cast error.
    val requirements = o.entries.map { entry -> toRequirement(entry.key as String, entry.value as NativeObject, ctx) }
    issueReq.fields = requirements.filterIsInstance<FieldRequirement>()

    // Seeding the map with issueReq makes a separate Issue requirement merge into it rather than
    // replace it, and insertion order keeps Issue first.
    val byName = mutableMapOf<String, TypeRequirement>()
    byName["Issue"] = issueReq

    // type requirements with the same name are merged into a single one
    return (requirements.filterIsInstance<TypeRequirement>().fold(byName) {ret, req ->
      val existing = ret[req.name]

      if (existing != null) {
        existing.merge(req)
      } else {
        ret[req.name] = req
      }

      ret
    }).values.toList()
  }

  private fun toRequirement(name: String, no: NativeObject, ctx: VisitingContext): Requirement {
    val type = retrieveType(no, ctx)
    return when {
      isFieldType(type) -> (ctx.visit("requirement", no, name) as Requirement).also {
        // A name set by the visited requirement wins; otherwise the entry key is used, while
        // ctxKey is always the key.
        it.name = it.name ?: name
        it.ctxKey = name
      }
      isLinkType(type) -> (ctx.visit("issueLinkRequirement", no, name) as Requirement).also {
        it.name = it.name ?: name
        it.ctxKey = name
      }
      else -> {
        // For example, an entry of type User reads its login, and without one the entry key itself
        // becomes the single value.
        val propName = when (type) {
          "User" -> "login"
          "Issue" -> "id"
          else -> "name"
        }
        (no.getProperty(ctx.toFqn(propName), "string", String::class.java) ?: name).let {
          TypeRequirement(type).apply {
            ctxKeys = listOf(name)
            values = listOf(it)
          }
        }
      }
    }
  }

  private fun retrieveType(o: NativeObject, ctx: VisitingContext): String {
    val typeObject = o.getRequiredProperty(ctx.toFqn("type"), "string|Object",
        arrayOf(String::class.java, Scriptable::class.java))
    val error = localizer.localizedMsg("RequirementVisitor.Unexpected_requirement_type_See_documentation_of_list_of_allowed_types")
    return when (typeObject) {
      is String ->
        if (isFieldType(typeObject)) {
          typeObject
        } else {
          throw constructException(ctx.ruleName, error)
        }
      else ->
        (typeObject as Scriptable).getProperty(ctx.toFqn("type.\$type"), "string", String::class.java)
            ?: throw constructException(ctx.ruleName, error)
    }
  }

  private fun isFieldType(type: String) = type.endsWith(".fieldType") || YPrimitiveType.getPrimitiveTypes().contains(type)

  private fun isLinkType(type: String) = XodusDatabase.getName(IssueLinkPrototypeImpl::class) == type
}
