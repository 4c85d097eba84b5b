// Stand-in for the host's issue link types: name, outward (source to target) and inward names,
// their localized forms, directed or not. A link between two issues is kept on both issues, under
// linkName(outward) (see XdIssue.addLink); see README, "Stand-ins".
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdIssueLinkPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueLinkPrototype>() {
        init {
            registerProperties("IssueLinkPrototype", "name" to "String", "localizedName" to "String",
                "sourceToTarget" to "String", "localizedSourceToTarget" to "String", "targetToSource" to "String",
                "localizedTargetToSource" to "String", "directed" to "Boolean", "aggregation" to "Boolean")
        }

        /** The link type with this name (ignoring case), or null. */
        fun find(name: String): XdIssueLinkPrototype? = all().asSequence().firstOrNull { it.name.equals(name, ignoreCase = true) }
    }

    var name by xdRequiredStringProp()
    var localizedName by xdStringProp()
    var sourceToTarget by xdRequiredStringProp()
    var localizedSourceToTarget by xdStringProp()
    var targetToSource by xdStringProp()
    var localizedTargetToSource by xdStringProp()
    var directed by xdBooleanProp()
    var aggregation by xdBooleanProp()

    /**
     * The name of the issue link holding the linked issues of this type: outward and inward ends of a
     * directed type differ; an undirected type has one name for both ends.
     */
    fun linkName(outward: Boolean): String {
        val name = entity.toIdString() + if (outward || !directed) ":out" else ":in"
        registerLink(XdIssue.entityType, name, XdIssue.entityType, true)
        return name
    }
}
