/*
 * Persistent script parameter subtype that adds an actualName string to the declaredName and
 * owning usage inherited from XdScriptParameter.
 */
package jetbrains.youtrack.workflow.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.workflow.persistent.EntityScriptParameterImpl

import kotlinx.dnq.xdStringProp

@Suppress("unused")
open class XdEntityScriptParameter(entity: Entity) : XdScriptParameter(entity) {

    companion object : XdLegacyEntityType<EntityScriptParameterImpl, XdEntityScriptParameter>()

    var actualName by xdStringProp()
}
