// Stand-in host: fills the empty store from the data file (JSON): roles, users and groups,
// custom fields with their values, projects with their fields, issue link types.
package host

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.charisma.customfields.complex.common.XdBuildBundle
import jetbrains.charisma.customfields.complex.common.XdEnumBundle
import jetbrains.charisma.customfields.complex.common.XdOwnedBundle
import jetbrains.charisma.customfields.complex.common.XdStateBundle
import jetbrains.charisma.customfields.complex.common.XdVersionBundle
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdStateField
import jetbrains.charisma.persistence.customfields.customFieldTypesManager
import jetbrains.exodus.database.TransientEntityStoreImpl
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdRole
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import java.io.File

object Seed {
    private val bundleTypes = mapOf("enum" to XdEnumBundle, "state" to XdStateBundle, "version" to XdVersionBundle,
        "build" to XdBuildBundle, "ownedField" to XdOwnedBundle)

    /** The data file given, else the example that ships with the stand-in. */
    fun load(dataFile: String?) {
        val text = dataFile?.let { File(it).readText() } ?: Seed::class.java.getResource("/host/seed.json")!!.readText()
        val data = ObjectMapper().readTree(text)
        TransientEntityStoreImpl.instance.transactional(isNew = true) { seed(data) }
    }

    private fun JsonNode.list(name: String): List<JsonNode> = get(name)?.toList() ?: emptyList()
    private fun JsonNode.text(name: String): String? = get(name)?.asText()

    private fun seed(data: JsonNode) {
        XdUserGroup.new { name = "All Users"; allUsersGroup = true }
        for (r in data.list("roles")) XdRole.findOrCreate(r.text("name")!!, r.list("permissions").map { Permission.valueOf(it.asText()) })
        for (u in data.list("users")) {
            val user = XdUser.new {
                login = u.text("login")!!
                fullName = u.text("fullName")
                email = u.text("email")
                admin = u.get("admin")?.asBoolean() ?: false
            }
            PrimitiveAssociationSemantics.setHashed(user.entity, "password", u.text("password") ?: "")
        }
        for (g in data.list("groups")) {
            val group = XdUserGroup.new { name = g.text("name")!! }
            g.list("users").forEach { XdUser.findUser(it.asText())!!.groups.add(group) }
        }
        for (f in data.list("customFields")) {
            val type = customFieldTypesManager.findType(f.text("type")!!) ?: error("Unknown field type ${f.text("type")}")
            val prototype = XdCustomFieldPrototype.findOrCreate(f.text("name")!!, type)
            val values = f.list("values")
            if (values.isNotEmpty()) {
                val bundleType = bundleTypes.getValue(type.name.substringBefore('['))
                val bundle = bundleType.new { name = prototype.name }
                prototype.defaultBundle = bundle
                for (v in values) {
                    val element = bundle.createElement(v.text("name") ?: v.asText())
                    if (v.get("resolved")?.asBoolean() == true) (element as XdStateField).isResolved = true
                }
            }
        }
        for (p in data.list("projects")) {
            val project = XdProject.new {
                shortName = p.text("shortName")!!
                name = p.text("name") ?: shortName
                leader = p.text("leader")?.let { XdUser.findUser(it) }
            }
            p.list("fields").forEach { XdCustomFieldPrototype.findPrototype(it.asText())!!.findOrCreateProjectCustomField(project) }
        }
        for (a in data.list("grants")) {
            val role = XdRole.findByName(a.text("role")!!)!!
            val project = a.text("project")?.let { XdProject.findByShortName(it)!! }
            a.text("user")?.let { XdUser.findUser(it)!!.grant(role, project) }
            a.text("group")?.let { XdUserGroup.findByName(it)!!.grant(role, project) }
        }
        for (l in data.list("linkTypes")) {
            XdIssueLinkPrototype.new {
                name = l.text("name")!!
                sourceToTarget = l.text("sourceToTarget") ?: name
                targetToSource = l.text("targetToSource")
                directed = l.get("directed")?.asBoolean() ?: false
            }
        }
    }
}
