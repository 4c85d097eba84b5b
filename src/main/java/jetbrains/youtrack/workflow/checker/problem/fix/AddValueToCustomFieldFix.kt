/*
 * Quick fix that adds one missing value to a project custom field. The description names the value
 * and the field, each HTML-escaped and wrapped in a bold span. Applying it hands the single value
 * to the shared addValues helper, so bundle fields and user fields are handled by their own rules.
 */
package jetbrains.youtrack.workflow.checker.problem.fix

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.workflow.checker.QuickFix
import kotlinx.dnq.toXd
import webr.framework.function.HtmlStringUtil.html

class AddValueToCustomFieldFix(private val field: XdProjectCustomField, private val value: String) : QuickFix(field.project.entity) {
    override val description: String
        get() = localizer.localizedMsg("AddValueToCustomFieldFix.Add_value_{0}_to_the_field_{1}", "<span class=\"bold\">${html(value)}</span>", "<span class=\"bold\">${html(this.field.prototype.presentation)}</span>")

    /**
     * A field with no bundle is never accessible, because the null from the safe call falls back
     * to false.
     */
    override fun isAccessible(user: Entity): Boolean =
            field.bundle?.isAccessible(Operation.UPDATE, user.toXd<XdUser>()) ?: false

    override fun apply() {
        field.addValues(listOf(value))
    }
}
