/*
 * Describes a rule's need for an issue link type that can't be found, and offers fixes to create
 * or rename one. Equality compares the project, the required field name, the type name and the
 * type flags, and the hash combines the two names with the project. quickFixes offers a create fix
 * only when no existing link prototype shares the name or a direction name. It adds a rename fix
 * whenever the type requirement is the issue link type.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.charisma.main.getSize
import jetbrains.charisma.main.isNotEmpty
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.workflow.checker.QuickFix
import jetbrains.youtrack.workflow.checker.problem.fix.CreateIssueLinkFix
import jetbrains.youtrack.workflow.checker.problem.fix.RenameIssueLinkFix
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.requirement.FieldRequirement
import jetbrains.youtrack.workflow.requirement.TypeRequirement
import kotlinx.dnq.query.asIterable
import kotlin.collections.ArrayList

class NoSuchIssueLinkProblem(val rule: Rule,
                             val project: XdProject?,
                             val typeRequirement: TypeRequirement?,
                             val fieldRequirement: FieldRequirement?) : ValidationProblem() {
    /**
     * Computed on each read from the current field requirement.
     */
    override val message: String
        get() = localizer.localizedMsg("NoSuchIssueLinkProblem.Required_Issue_Link_with_Name_{0}_not_found",
                fieldRequirement?.name)

    /**
     * Combines the names compared in equals, so equal problems get equal hashes.
     */
    override fun hashCode(): Int {
        return (fieldRequirement?.name?.hashCode() ?: 0) xor (fieldRequirement?.type?.name?.hashCode() ?: 0) xor (project?.hashCode()
                ?: 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other is NoSuchIssueLinkProblem) {
            val thisReq = fieldRequirement
            val thatReq = other.fieldRequirement
            val thisType = fieldRequirement?.type
            val thatType = other.fieldRequirement?.type
            // Flags are compared as nullable values, so a missing type matches only another
            // missing type, not one whose flags are false.
            if (project == other.project
                    && thisReq?.name == thatReq?.name
                    && thisType?.name == thatType?.name
                    && thisType?.multiple == thatType?.multiple
                    && thisType?.primitive == thatType?.primitive) {
                return true
            }
        }
        return false
    }

    override val quickFixes: Iterable<QuickFix>
        get() {
            val result = ArrayList<QuickFix>()
            // Each of these early returns yields an empty list and skips the rename fix too.
            fieldRequirement ?: return result
            val fieldTypeRequirement = fieldRequirement.type ?: return result
            val typeName = fieldTypeRequirement.name ?: return result
            // A create fix needs the link entity type, a multiple requirement and at least one
            // field to take direction names from.
            if (typeName == XdIssueLinkPrototype.entityType && fieldTypeRequirement.multiple && isNotEmpty(fieldTypeRequirement.fields)) {
                val name = fieldRequirement.name
                // The first field names the outward direction and the last the inward one: fields
                // "a" and "b" give outward "a" and inward "b", while a single field "a" serves as
                // both.
                val outwardName = fieldTypeRequirement.fields.first().name
                val inwardName = if (getSize(fieldTypeRequirement.fields) > 1)
                    fieldTypeRequirement.fields.last().name
                else
                    outwardName
                val directionNames = setOf(inwardName, outwardName)
                // An existing prototype blocks creation if its name matches, or if any of its four
                // direction names, localized or not, equals either required direction name.
                val prototype = XdIssueLinkPrototype.all().asIterable().firstOrNull {
                    it.name == name
                            || isNotEmpty(setOf(it.sourceToTarget,
                            it.targetToSource,
                            it.localizedSourceToTarget,
                            it.localizedTargetToSource).intersect(directionNames))
                }
                if (prototype == null) {
                    result.add(CreateIssueLinkFix(project, name, outwardName, inwardName))
                }
            }
            // Checked apart from the create branch, so both fixes can be offered together.
            if (this.typeRequirement?.name == XdIssueLinkPrototype.entityType) {
                result.add(RenameIssueLinkFix(rule, this.typeRequirement, fieldRequirement))
            }
            return result
        }
}
