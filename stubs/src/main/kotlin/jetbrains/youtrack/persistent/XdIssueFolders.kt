// Stand-in for the host's issue folders other than projects: tags (on issues, link "tags") and
// saved searches, each owned by a user and visible to groups; see README, "Stand-ins".
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdIssueTag(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueTag>() {
        init {
            registerProperties("IssueTag", "name" to "String")
            registerLink("IssueTag", "owner", "User", false)
            registerLink("IssueTag", "visibleFor", "UserGroup", true)
        }

        /** The owner's tag with this name, made when there is none. */
        fun findOrCreate(owner: XdUser, name: String): XdIssueTag? =
            all().asSequence().firstOrNull { it.owner == owner && it.name == name } ?: new {
                this.owner = owner
                this.name = name
            }
    }

    var name by xdRequiredStringProp()
    var owner by xdLink0_1(XdUser)
    val visibleFor by xdLink0_N(XdUserGroup)

    /** Makes the tag visible to the members of the group. */
    fun shareWith(group: XdUserGroup) {
        visibleFor.add(group)
    }

    /** The issues with this tag. */
    val issues: List<XdIssue> get() = XdIssue.all().asSequence().filter { entity in it.entity.getLinks("tags") }.toList()
}

class XdSavedQuery(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdSavedQuery>() {
        init {
            registerProperties("SavedQuery", "name" to "String", "query" to "String")
            registerLink("SavedQuery", "owner", "User", false)
            registerLink("SavedQuery", "visibleFor", "UserGroup", true)
        }
    }

    var name by xdRequiredStringProp()
    var query by xdStringProp()
    var owner by xdLink0_1(XdUser)
    val visibleFor by xdLink0_N(XdUserGroup)
}
