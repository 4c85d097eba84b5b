// Stand-in for the host's scripts: the Kotlin class of "Script" entities (a rule of a workflow);
// see README, "Stand-ins".
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.exodus.query.metadata.ModelMetaData
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.scripts.persistence.ScriptImpl
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdStringProp

class XdScript(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdScript>() {
        init {
            ModelMetaData.getInstance().getOrCreate(entityType).apply {
                listOf("name", "title", "originalHash").forEach { add(SimplePropertyMetaDataImpl(it, "String")) }
                add(SimplePropertyMetaDataImpl("updated", "Long"))
                add(AssociationEndMetaData("workflow", "Workflow", false))
                add(AssociationEndMetaData("updatedBy", "User", false))
            }
        }
    }

    var name by xdStringProp()
    var title by xdStringProp()
    var script by xdBlobStringProp()

    /** The hash of the text the script was shipped with (null for a user's script). */
    var originalHash by xdStringProp()
    var updated by xdLongProp()
    var updatedBy by xdLink0_1(XdUser)

    /** The package of the rule (link "workflow"; the package holds its rules under "rules"). */
    var workflow: XdScriptPackage by xdParent(XdScriptPackage::rules)

    val isPredefinedUnmodified: Boolean get() = ScriptImpl().isPredefinedUnmodified(entity)
}
