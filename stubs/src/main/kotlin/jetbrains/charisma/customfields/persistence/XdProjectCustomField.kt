// Stand-in for the host's project fields: a prototype attached to a project (links "project" and
// "prototype"; the project holds its fields under "fields"); bundle fields also link the bundle
// they take values from; see README, "Stand-ins".
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.complex.common.XdBundle
import jetbrains.charisma.customfields.complex.user.XdUserBundle
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.registerLink
import jetbrains.youtrack.persistent.registerProperties
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp

abstract class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProjectCustomField>() {
        init {
            registerProperties("ProjectCustomField", "canBeEmpty" to "Boolean", "emptyFieldText" to "String")
            registerLink("ProjectCustomField", "project", "Project", false)
            registerLink("ProjectCustomField", "prototype", "CustomFieldPrototype", false)
            registerLink("ProjectCustomField", "bundle", "Bundle", false)
        }
    }

    val project: XdProject
        get() = entity.getLink("project")?.toXd() ?: throw IllegalStateException("Project field ${entity.id} has no project")

    val prototype: XdCustomFieldPrototype
        get() = entity.getLink("prototype")?.toXd() ?: throw IllegalStateException("Project field ${entity.id} has no prototype")

    /** The bundle the values come from; null for a simple field. */
    open val bundle: XdBundle? get() = entity.getLink("bundle")?.toXd()

    var canBeEmpty by xdBooleanProp()
    var emptyFieldText by xdStringProp()
}

/** A project field of a simple type (string, number, date, period...). */
class XdSimpleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdNaturalEntityType<XdSimpleProjectCustomField>()
}

/** A project field whose values are users of a users bundle. */
open class XdUserProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdNaturalEntityType<XdUserProjectCustomField>()

    override val bundle: XdUserBundle
        get() = entity.getLink("bundle")?.toXd() ?: throw IllegalStateException("Field ${prototype.name} of ${project.name} has no bundle")
}
