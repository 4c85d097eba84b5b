/*
 * Quick fix that creates an issue link type with a given name and outward and inward names, unless
 * a type with that name already exists. The project may be null and only passes through to
 * QuickFix; the new link type is not tied to it. For that reason only holders of ADMIN_UPDATE_APP
 * may apply the fix.
 */
package jetbrains.youtrack.workflow.checker.problem.fix

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.workflow.checker.QuickFix
import kotlinx.dnq.toXd
import webr.framework.function.HtmlStringUtil.html

class CreateIssueLinkFix(project: XdProject?, private val linkTypeName: String,
                         private val outwardName: String, private val inwardName: String) : QuickFix(project?.entity) {
    // A link type whose outward and inward names are equal is undirected
    private val directed = outwardName != inwardName

    override fun apply() {
        // An existing type with this name blocks creation even when its names or direction differ,
        // so applying the fix twice creates only one type.
        if (XdIssueLinkPrototype.find(linkTypeName) == null) {

            XdIssueLinkPrototype.new {
                name = linkTypeName
                sourceToTarget = outwardName
                targetToSource = inwardName
                // The qualified this reads the fix's own field, because inside the new block a
                // plain directed names the link type's property.
                directed = this@CreateIssueLinkFix.directed
                // Created link types are never aggregation links.
                aggregation = false
            }

        }
    }

    override val description: String
        get() {
            // For example, outward "duplicates" and inward "is duplicated by" differ and get the
            // Directed label, while "relates to" used for both gets Undirected.
            val expectedLinkType = localizer.localizedMsg(if (directed) "CreateIssueLinkFix.Directed" else "CreateIssueLinkFix.Undirected")
            // The inward name comes before the outward name, matching the placeholders {2} and {3}
            // in the message key.
            return localizer.localizedMsg("CreateIssueLinkFix.Create_{directed_or_undirected}_issue_link_type_{type_name}_with_inward_name_{2}_and_outward_name_{3}",
                    expectedLinkType, "<span class=\"bold\">${html(linkTypeName)}</span>", "<span class=\"bold\">${html(inwardName)}</span>",
                    "<span class=\"bold\">${html(outwardName)}</span>")
        }

    override fun isAccessible(user: Entity): Boolean = user.toXd<XdUser>().hasPermission(Permission.ADMIN_UPDATE_APP)
}
