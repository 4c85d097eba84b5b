/*
 * Builds a multiple link-type requirement whose nested fields are issue-typed requirements, one
 * per link direction. The requirement's own name comes from the optional name property. Outward is
 * always present, and inward adds a second field only when given.
 */
package jetbrains.youtrack.workflow.model.ruleVisitors

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.workflow.requirement.FieldRequirement
import jetbrains.youtrack.workflow.requirement.Requirement
import jetbrains.youtrack.workflow.requirement.TypeRequirement
import org.mozilla.javascript.NativeObject

/**
 * "link-requirement name" : {
 *   outward!: string,      // outward relations of type (mentioned value)
 *   inward  : string       // optional
 * }
 */
class LinkRequirementVisitor : ObjectVisitor<Requirement, NativeObject>(setOf("issueLinkRequirement")) {

  /**
   * Recomputed from the link entity class on every access.
   */
  val linkTypeName: String
    get() = XodusDatabase.getName(IssueLinkPrototypeImpl::class)

  override fun visit(o: NativeObject, ctx: VisitingContext): Requirement {
    val outward: String = o.getRequiredProperty(ctx.toFqn("outward"))
    val inward: String? = o.getProperty(ctx.toFqn("inward"))
    val linkName: String? = o.getProperty(ctx.toFqn("name"))
    val requirement = FieldRequirement(linkName)
    val typeRequirement = TypeRequirement(linkTypeName) // Links
    typeRequirement.multiple = true
    // concrete name of field and type of this field
    val fields = arrayListOf(issueLinkType(outward))
    typeRequirement.fields = fields
    inward?.apply {
      // if inward link is present -- add this field
      fields.add(issueLinkType(this))
    }
    requirement.type = typeRequirement
    return requirement
  }

  /**
   * Each direction is modelled as a multiple field holding issues, named by the script's direction
   * value.
   */
  fun issueLinkType(name: String): FieldRequirement {
    val requirement = FieldRequirement(name)
    val typeRequirement = TypeRequirement(XodusDatabase.getName(IssueImpl::class))
    typeRequirement.multiple = true
    requirement.type = typeRequirement
    return requirement
  }
}
