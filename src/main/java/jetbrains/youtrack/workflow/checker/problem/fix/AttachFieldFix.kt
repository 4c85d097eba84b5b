/*
 * Quick fix that attaches an existing custom field prototype to a project and then fills the
 * resulting project field with the given value names. The prototype is reused as is. Its
 * description shows the field type and project name, both escaped and bolded.
 */
package jetbrains.youtrack.workflow.checker.problem.fix

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.workflow.checker.QuickFix
import kotlinx.dnq.toXd
import webr.framework.function.HtmlStringUtil.html

class AttachFieldFix(val xdProject: XdProject, private val prototype: XdCustomFieldPrototype,
                     private val valueNames: Iterable<String>?) : QuickFix(xdProject.entity) {
    override fun apply() {
        // An existing project field for this prototype is reused, so the values go into whatever
        // field the project already has.
        val projectCustomField = prototype.findOrCreateProjectCustomField(xdProject)
        // A null list is treated as empty, so the field is attached without values. For a user
        // field, an unknown login makes this throw after the field is already attached.
        projectCustomField.addValues(valueNames ?: emptyList())
    }

    override val description: String
        get() = localizer.localizedMsg("CreateOrAttachFieldFix.Attach_custom_field_of_{0}_type_to_project_{1}",
                "<span class=\"bold\">${html(prototype.type.namePresentation)}</span>",
                "<span class=\"bold\">${html(xdProject.name)}</span>")

    /**
     * Only project update rights count here; CreateFieldFix also accepts application
     * administrators.
     */
    override fun isAccessible(user: Entity): Boolean = xdProject.isAccessible(Operation.UPDATE, user.toXd())
}
