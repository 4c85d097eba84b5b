/*
 * Abstract persistent base for script parameters, each holding a declaredName and owned by one
 * XdScriptUsage.
 */
package jetbrains.youtrack.workflow.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.workflow.persistent.ScriptParameterImpl

import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdStringProp

@Suppress("unused")
abstract class XdScriptParameter(entity: Entity) : XdEntity(entity) {

    companion object : XdLegacyEntityType<ScriptParameterImpl, XdScriptParameter>()

    var declaredName by xdStringProp()

    /**
     * Parent side of XdScriptUsage.parameters; the usage owns this parameter as a child.
     */
    var scriptUsage: XdScriptUsage by xdParent(XdScriptUsage::parameters)
}
