/*
 * Offers a quick fix that renames one side of an issue link prototype to the name a workflow rule
 * expects. Both apply and description resolve the target through getLinkInfo, which follows the
 * rule's requirements down to a field declared on typeRequirement. It then looks up the link
 * prototype by that field's name and wraps it in a LinkInfo with the expected name and the side to
 * change.
 */
package jetbrains.youtrack.workflow.checker.problem.fix

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.workflow.checker.QuickFix
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.requirement.FieldRequirement
import jetbrains.youtrack.workflow.requirement.TypeRequirement
import kotlinx.dnq.toXd
import webr.framework.function.HtmlStringUtil

class RenameIssueLinkFix(val rule: Rule,
                         val typeRequirement: TypeRequirement,
                         val fieldRequirement: FieldRequirement) : QuickFix() {

    /**
     * Does nothing when no prototype matches. Renaming the inward side also sets directed to true,
     * so an undirected link becomes directed.
     */
    override fun apply() {
        getLinkInfo()?.let {
            if (it.outward) {
                it.linkPrototype.sourceToTarget = it.newName
            } else {
                it.linkPrototype.directed = true
                it.linkPrototype.targetToSource = it.newName
            }
        }
    }

    /**
     * Names are HTML-escaped before being wrapped in bold spans. A null link info, meaning no
     * prototype matched, yields the can't-be-applied message instead.
     */
    override val description: String get() {
        getLinkInfo()?.let {
            return localizer.localizedMsg("RenameIssueLinkFix.Change_{outward_or_inward}_name_of_link_{1}_from_{2}_to_{3}",
                                          it.outwardTranslated,
                                          "<span class=\"bold\">" + HtmlStringUtil.html(it.linkPrototype.name) + "</span>",
                                          "<span class=\"bold\">" + HtmlStringUtil.html(it.linkName) + "</span>",
                                          "<span class=\"bold\">" + HtmlStringUtil.html(it.newName) + "</span>")
        } ?: return localizer.localizedMsg("RenameIssueLinkFix.Quick_fix_can_t_be_applied_anymore")
    }

    /**
     * Takes the first field, in requirement order, whose search reaches typeRequirement, and
     * throws IllegalArgumentException if none does. The outward name is targeted only when
     * fieldRequirement is the first field of typeRequirement; any other field means the inward
     * name. Returns null when no prototype has the found field's name.
     */
    private fun getLinkInfo(): LinkInfo? {
        val linkUsage = rule.requirements
                .map(TypeRequirement::getFields)
                .asSequence()
                .flatMap { it.asSequence() }
                .map(::findFieldRequirement)
                .filterNotNull()
                .firstOrNull()

        linkUsage ?: throw IllegalArgumentException(
                localizer.localizedMsg("RenameIssueLinkFix.Link_requirement_not_found_for_type_{0}", typeRequirement.name))

        return linkUsage.name
                .let { XdIssueLinkPrototype.find(it) }
                ?.let {
                    LinkInfo(it,
                             fieldRequirement.name,
                             fieldRequirement == typeRequirement.fields.iterator().next())
                }
    }

    // Descends through the fields of other types until a field declared on typeRequirement is reached
    private fun findFieldRequirement(requirement: FieldRequirement): FieldRequirement? {
        // The search stops only at a field whose type is typeRequirement by identity. Otherwise
        // each field of that type is searched the same way and the first hit wins.
        return if (requirement.type !== typeRequirement) {
            requirement.type.fields.mapLazy(::findFieldRequirement).filterNotNull().firstOrNull()
        } else requirement
    }

    override fun isAccessible(user: Entity): Boolean {
        // A user without ADMIN_UPDATE_APP cannot use the fix.
        return user.toXd<XdUser>().hasPermission(Permission.ADMIN_UPDATE_APP)
    }

    /**
     * linkName reads the current name on the chosen side, and a missing inward name becomes an
     * empty string.
     */
    private class LinkInfo(val linkPrototype: XdIssueLinkPrototype, val newName: String, val outward: Boolean) {
        val linkName: String
            get() = if (outward) {
                linkPrototype.sourceToTarget
            } else {
                linkPrototype.targetToSource ?: ""
            }

        val outwardTranslated: String
            get() = localizer.localizedMsg(if (outward) {
                "RenameIssueLinkFix.Outward"
            } else {
                "RenameIssueLinkFix.Inward"
            })
    }
}
