package testsupport

import com.fasterxml.jackson.databind.JsonNode
import jetbrains.charisma.customfields.complex.common.XdEnumBundle
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistence.customfields.customFieldTypesManager
import jetbrains.exodus.database.TransientEntityStoreImpl
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdRole
import jetbrains.youtrack.persistent.XdUser

/** Rules attached one by one to projects, their problems and quick fixes (the rule checker over REST). */
object Checks {
    private var count = 0

    /** Imports a workflow of the one rule (with more package.json fields if given) and answers the rule's id. */
    fun rule(script: String, packageJson: String = ""): String {
        val name = "checked-${++count}"
        val answer = Workflows.import("$name.zip", Workflows.zip(name, mapOf("rule" to script), packageJson))
        check(answer.status == 200) { answer.text }
        return answer.json["rules"].single()["id"].asText()
    }

    /** Attaches the rule to the project and answers the usage (isBroken, problems). */
    fun attach(project: String, rule: String): JsonNode {
        val answer = Api.post("admin/projects/$project/workflowRules", """{"rule": {"id": "$rule"}}""")
        check(answer.status == 200) { answer.text }
        return answer.json
    }

    fun usage(project: String, rule: String, user: String = "admin"): JsonNode =
        Api.get("admin/projects/$project/workflowRules", user).json.single { it["id"].asText() == rule }

    /** Asks for the fixes of the problem to be applied. */
    fun fix(project: String, rule: String, problem: String, user: String = "admin"): Api.Answer =
        Api.post("admin/projects/$project/workflowRules/$rule", """{"problems": [{"id": "$problem", "areFixesApplied": true}]}""", user)

    /** The kind of each problem: the message's key prefix. */
    fun kinds(usage: JsonNode): List<String> = usage["problems"].map { it["message"].asText().substringBefore('.') }

    /** An enum field with a bundle of its own, attached to the project. */
    fun enumField(project: String, name: String, vararg values: String) = TransientEntityStoreImpl.instance.transactional(isNew = true) {
        val bundle = XdEnumBundle.new { this.name = name }
        values.forEach { bundle.createElement(it) }
        XdCustomFieldPrototype.findOrCreate(name, customFieldTypesManager.findType("enum[1]")!!)
            .findOrCreateProjectCustomField(XdProject.findByShortName(project)!!, bundle)
    }

    fun grant(login: String, role: String, project: String) = TransientEntityStoreImpl.instance.transactional(isNew = true) {
        XdUser.findUser(login)!!.grant(XdRole.findByName(role)!!, XdProject.findByShortName(project))
    }
}
