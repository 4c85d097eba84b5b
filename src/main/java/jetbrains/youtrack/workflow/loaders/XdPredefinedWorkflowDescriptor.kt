/*
 * Persistent entity type, kept in the legacy store container, that records a predefined workflow
 * under a required name. The companion looks entries up by name and creates them with an optional
 * initialiser.
 */
package jetbrains.youtrack.workflow.loaders

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

open class XdPredefinedWorkflowDescriptor(entity: Entity) : XdEntity(entity) {

    companion object : XdNaturalEntityType<XdPredefinedWorkflowDescriptor>("PredefinedWorkflowDescriptor", LegacyStoreContainer) {

        fun findByName(name: String): XdPredefinedWorkflowDescriptor? {
            // Returns the first match or null; nothing here keeps names unique.
            return this.query(XdPredefinedWorkflowDescriptor::name eq name).firstOrNull()
        }

        fun new(name: String, init: (XdPredefinedWorkflowDescriptor.() -> Unit)? = null) :XdPredefinedWorkflowDescriptor {
            return new {
                // The name is set before the caller's init block, so init can read it or overwrite
                // it.
                this.name = name
                init?.invoke(this)
            }
        }

    }

    var name: String by xdRequiredStringProp()
}
