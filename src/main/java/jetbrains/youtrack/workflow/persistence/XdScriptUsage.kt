package jetbrains.youtrack.workflow.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.workflow.persistent.ScriptUsageImpl

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink1

/**
 * Joins one script to one project. Both links are required.
 */
class XdScriptUsage(entity: Entity) : XdEntity(entity) {

    companion object : XdLegacyEntityType<ScriptUsageImpl, XdScriptUsage>() {

        fun getAllAttachedScripts(): XdQuery<XdScript> = ScriptUsageImpl.getAllAttachedScripts().asQuery(XdScript)
    }

    var script by xdLink1(XdScript)

    /**
     * Read-only here, unlike script, which can be reassigned.
     */
    val project by xdLink1(XdProject)

    var enabled by xdBooleanProp()

    /**
     * Owned children: deleting a usage deletes its parameters.
     */
    val parameters by xdChildren0_N(XdScriptParameter::scriptUsage)
}
