// Stand-in for the host's custom fields of a project: the project's fields (link "fields", owned by
// the project); see README, "Stand-ins".
package jetbrains.charisma.customfields.persistence

import com.jetbrains.teamsys.dnq.database.EntityModel
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence

/** The fields attached to the project. */
val XdProject.fields: XdMutableQuery<XdProjectCustomField>
    get() = XdMutableQuery(XdProjectCustomField, entity, "fields")

@JvmName("getFieldsQuery")
fun XdProject.getFields(): XdQuery<XdProjectCustomField> = fields

/** The project's field whose prototype has this name or localized name (ignoring case), or null. */
fun XdProject.findField(name: String): XdProjectCustomField? = fields.asSequence().firstOrNull {
    it.prototype.name.equals(name, ignoreCase = true) || it.prototype.localizedName.equals(name, ignoreCase = true)
}

/** Attaches a new project field to the project. */
fun XdProject.attachField(field: XdProjectCustomField) {
    EntityModel.registerChildLink(entity.type, "fields")
    field.entity.setLink("project", entity)
    entity.addLink("fields", field.entity)
    IssueRequestDataHolder.get()?.forgetProject(entity)
}

/** Detaches (deletes) the project field. */
fun XdProject.detachField(field: XdProjectCustomField) {
    entity.deleteLink("fields", field.entity)
    field.delete()
    IssueRequestDataHolder.get()?.forgetProject(entity)
}
