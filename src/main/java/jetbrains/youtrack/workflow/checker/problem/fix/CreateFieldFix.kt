/*
 * Quick fix that resolves a custom field prototype from a type and a name, attaches it to the
 * project and adds the given values. It differs from AttachFieldFix in starting from a type and
 * name rather than a prototype. It can be applied by users who may update the project or who may
 * administer the application.
 */
package jetbrains.youtrack.workflow.checker.problem.fix

import jetbrains.charisma.customfields.simple.common.getXdPrototype
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.workflow.checker.QuickFix
import kotlinx.dnq.toXd
import webr.framework.function.HtmlStringUtil.html

class CreateFieldFix(val xdProject: XdProject, private val fieldName: String,
                     private val fieldType: CustomFieldType<*, *>,
                     val valueNames: Iterable<String>?) : QuickFix(xdProject.entity) {

    override fun apply() {
        // getXdPrototype looks up the prototype for this name and type. The project field is then
        // found or created, and the values are added through addValues, where null means no
        // values.
        val projectCustomField = fieldType.getXdPrototype(fieldName).findOrCreateProjectCustomField(xdProject)
        projectCustomField.addValues(valueNames ?: emptyList())
    }

    override val description: String
        get() = localizer.localizedMsg("CreateOrAttachFieldFix.Create_and_attach_custom_field_of_{0}_type_to_project_{1}",
                "<span class=\"bold\">${html(fieldType.namePresentation)}</span>",
                "<span class=\"bold\">${html(xdProject.name)}</span>")

    /**
     * The admin permission is checked only when the project update check fails, because ||
     * short-circuits.
     */
    override fun isAccessible(user: Entity): Boolean {
        val userXd = user.toXd<XdUser>()
        return xdProject.isAccessible(Operation.UPDATE, userXd)
                || userXd.hasPermission(Permission.ADMIN_UPDATE_APP)
    }
}
