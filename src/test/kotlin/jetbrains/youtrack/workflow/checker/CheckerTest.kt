/*
 * Drives the rule checker through REST against projects built for it. The companion's lazy
 * projects are made on first use and then shared by the tests that use them. CKP has Priority and
 * Estimation and serves for problems. CKF has Priority, an enum field CkSeverity with the value
 * High and a directed link type CkChain, and serves for fixes. Requirements are written as script
 * objects, and each parameterized row pairs the expected problem or fix name with the requirement
 * meant to cause it. Other tests read the checker's effect elsewhere: guards on removing fields
 * and bundle values, a field's state machine, and a workflow usage's broken flag.
 */
package jetbrains.youtrack.workflow.checker

import jetbrains.exodus.database.TransientEntityStoreImpl
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.persistent.XdScript
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource
import testsupport.Api
import testsupport.Checks
import testsupport.Checks.kinds
import testsupport.Projects
import testsupport.Workflows
import testsupport.Workflows.ENTITIES
import testsupport.Workflows.onChange
import webr.framework.controller.CentralManager

/** The rule checker over REST: the problems of a rule in a project, their quick fixes, and the guards resting on them. */
class CheckerTest {
    companion object {
        /**
         * Made on first access; later tests attach further rules to the same project.
         */
        private val problems by lazy { Projects.create("CKP", "Priority", "Estimation") }
        private val fixes by lazy {
            // Gives the fix rows something to work on: CkSeverity for adding a value and CkChain
            // for renaming a link.
            Projects.create("CKF", "Priority").also {
                Checks.enumField(it, "CkSeverity", "High")
                // Runs in a new store transaction, because this code is not inside any request.
                TransientEntityStoreImpl.instance.transactional(isNew = true) {
                    // Directed with the outward name ck-leads to. A rule asking for another
                    // outward name therefore sees an existing link type that needs a rename.
                    XdIssueLinkPrototype.new { name = "CkChain"; sourceToTarget = "ck-leads to"; targetToSource = "ck-follows"; directed = true }
                }
            }
        }

        /**
         * Wraps the requirements into an on-change rule titled Needs. The result is used where
         * rule ids are expected, for example compared with them in the bundle value test.
         */
        private fun needs(requirements: String) = Checks.rule(onChange("Needs", requirements = requirements))
    }

    /**
     * The quote character is a double quote, so the single quotes inside the script objects stay
     * literal text. The '|' delimiter keeps their commas inside one value. Traced against CKP:
     * CkPoints is no field there, Priority exists but is not a string, Priority is single-valued,
     * and it has no CkBlocker value. Each row expects the matching problem.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = [
        "NoSuchFieldProblem       | {CkPoints: {type: entities.Field.integerType}}",
        "BadTypeNameProblem       | {Priority: {type: entities.Field.stringType}}",
        "BadCardinalityProblem    | {Priority: {type: entities.EnumField.fieldType, multi: true}}",
        "NoSuchValueProblem       | {Priority: {type: entities.EnumField.fieldType, blocker: {name: 'CkBlocker'}}}",
        "NoSuchUserProblem        | {u: {type: entities.User, login: 'ck-nobody'}}",
        "NoSuchUserGroupProblem   | {g: {type: entities.UserGroup, name: 'ck-nobodies'}}",
        "NoSuchTagProblem         | {t: {type: entities.IssueTag, name: 'ck-no-tag'}}",
        "NoSuchIssueProblem       | {i: {type: entities.Issue, id: 'CKP-999'}}",
        "NoSuchProjectProblem     | {p: {type: entities.Project, name: 'No such project'}}",
        "NoSuchSavedSearchProblem | {q: {type: entities.SavedQuery, name: 'ck-no-query'}}",
        "NoSuchIssueLinkProblem   | {l: {type: entities.IssueLinkPrototype, name: 'CkNoLink', outward: 'ck-no-out'}}",
    ])
    /**
     * The rule goes into the shared CKP project. The usage must hold exactly that one kind of
     * problem, and the problems JSON is shown on failure.
     */
    fun `an unmet requirement gives its problem`(kind: String, requirements: String) {
        val usage = Checks.attach(problems, needs(requirements))
        assertTrue(usage["isBroken"].asBoolean())
        assertEquals(listOf(kind), kinds(usage), usage["problems"].toString())
    }

    @Test
    fun `the same rule shows no problem where the project meets its requirements`() {
        // Every requirement here is expected to exist in a project made with Priority and
        // Estimation: the value Major, the user admin, the group developers, and the link type
        // Depend with both its names.
        val rule = needs("{Priority: {type: entities.EnumField.fieldType, major: {name: 'Major'}}, Estimation: {type: entities.Field.integerType}, " +
            "admin: {type: entities.User, login: 'admin'}, devs: {type: entities.UserGroup, name: 'developers'}, " +
            "depend: {type: entities.IssueLinkPrototype, name: 'Depend', outward: 'depends on', inward: 'is required for'}}")
        val met = Checks.attach(Projects.create("CKM", "Priority", "Estimation"), rule)
        assertFalse(met["isBroken"].asBoolean())
        assertEquals(0, met["problems"].size())
        // Without Estimation only that requirement fails, so the list is a single
        // NoSuchFieldProblem.
        assertEquals(listOf("NoSuchFieldProblem"), kinds(Checks.attach(Projects.create("CKL", "Priority"), rule)))
    }

    @Test
    fun `a workflow needing a newer build than the program's is incompatible`() {
        // The requirement's build is one above the running one. For example, version V with build
        // 100 gives the minimal API version V.101, which the running program does not reach.
        val program: CentralManager = Api.host.context.getBean("centralManager") as CentralManager
        val rule = Checks.rule(onChange("Newer"), """, "minimalApiVersion": "${program.appicationVersion}.${program.appicationBuild.toInt() + 1}"""")
        assertEquals(listOf("IncompatibleVersionProblem"), kinds(Checks.attach(problems, rule)))
    }

    @Test
    fun `of two action rules with one command the later one has the problem`() {
        val project = Projects.create("CKA")
        // Both rules declare the same command, ck-twice.
        fun action() = Checks.rule(ENTITIES + "exports.rule = entities.Issue.action({title: 'Twice', command: 'ck-twice', action: function(ctx) {}});")
        val first = action()
        // The short pause puts the second rule clearly after the first, since the problem is
        // expected on the later one.
        Thread.sleep(5)
        val second = action()
        Checks.attach(project, first)
        Checks.attach(project, second)
        // The first rule stays free of problems even once the second is attached.
        assertEquals(emptyList<String>(), kinds(Checks.usage(project, first)))
        assertEquals(listOf("ActionNameIsNotUniqueProblem"), kinds(Checks.usage(project, second)))
    }

    /** Each REST path loads a rule before it is checked (and a failed load is not retried), so a fresh script is checked here. */
    @Test
    fun `a script that does not load gives a parse error`() {
        // A working rule, used only to supply the workflow the broken script joins.
        val fine = Checks.rule(onChange("Fine"))
        val store = TransientEntityStoreImpl.instance
        // The session is aborted in finally, so the broken script is never committed.
        val session = store.beginSession()
        try {
            val script = XdScript.new {
                name = "broken"
                // The guard is a number rather than a function, and this is expected to come back
                // as ParseErrorProblem.
                script = ENTITIES + "exports.rule = entities.Issue.onChange({title: 'Broken', guard: 42, action: function(ctx) {}});"
                workflow = store.persistentStore.getEntity(fine)!!.toXd<XdScript>().workflow
            }
            // The checker bean is called directly on the new script, not through REST.
            val checked = (Api.host.context.getBean("cachingWorkflowRuleProblemChecker") as CachingWorkflowRuleProblemChecker)
                .getProblems(XdProject.findByShortName(problems)!!, script).toList()
            assertEquals(listOf("ParseErrorProblem"), checked.map { it.javaClass.simpleName }, checked.toString())
        } finally {
            session.abort()
        }
    }

    @Test
    fun `a problem id holds until the next check, then it is refused as out of date`() {
        val rule = needs("{t: {type: entities.IssueTag, name: 'ck-stale-tag'}}")
        // Attaching reports the problem under one id, and reading the usage checks again and gives
        // another.
        val old = Checks.attach(problems, rule)["problems"].single()["id"].asText()
        val current = Checks.usage(problems, rule)["problems"].single()["id"].asText()
        assertNotEquals(old, current)
        // A fix sent with the older id is refused with 400 and the out-of-date message key.
        val refused = Checks.fix(problems, rule, old)
        assertEquals(400, refused.status)
        assertEquals("RuleProblem.this_problem_is_out_of_date", refused.json["error_description"].asText())
        // The refusal changes nothing, so the same problem is still there.
        assertEquals(listOf("NoSuchTagProblem"), kinds(Checks.usage(problems, rule)))
    }

    /**
     * Each row gives the start of the single fix's text and a requirement CKF does not meet. The
     * Create and Attach rows share a fix class. Create is for CkStoryPoints, a name no project
     * here is made with, and Attach is for Estimation, which CKF was created without. The CkChain
     * row keeps the link name but asks for a new outward name, so a rename is offered.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = [
        "CreateOrAttachFieldFix.Create   | {CkStoryPoints: {type: entities.Field.integerType}}",
        "CreateOrAttachFieldFix.Attach   | {Estimation: {type: entities.Field.integerType}}",
        "AddValueToCustomFieldFix        | {CkSeverity: {type: entities.EnumField.fieldType, low: {name: 'Low'}}}",
        "CreateIssueLinkFix              | {l: {type: entities.IssueLinkPrototype, name: 'CkDuplicate', outward: 'ck-duplicates', inward: 'ck-is duplicated by'}}",
        "RenameIssueLinkFix              | {l: {type: entities.IssueLinkPrototype, name: 'CkChain', outward: 'ck-precedes'}}",
        "CreateTagQuickFix               | {t: {type: entities.IssueTag, name: 'ck-later'}}",
        "CreateUserGroupQuickFix         | {g: {type: entities.UserGroup, name: 'ck-qa'}}",
        "RegisterUserQuickFix            | {u: {type: entities.User, login: 'ck-newbie'}}",
    ])
    fun `a quick fix makes its problem go`(fix: String, requirements: String) {
        val rule = needs(requirements)
        val problem = Checks.attach(fixes, rule)["problems"].single()
        // Only the beginning of the fix text is matched, and the whole problem is shown on
        // failure.
        assertTrue(problem["fixes"].single().asText().startsWith(fix), problem.toString())
        val fixed = Checks.fix(fixes, rule, problem["id"].asText())
        // The fix answer lists the problems that remain, and none may remain.
        assertEquals(200, fixed.status, fixed.text)
        assertEquals(0, fixed.json["problems"].size(), fixed.text)
        assertFalse(Checks.usage(fixes, rule)["isBroken"].asBoolean())
    }

    @Test
    fun `a user without the right sees no fix and can apply none`() {
        // jane is granted Project Admin in CKR.
        val project = Projects.create("CKR", "Priority").also { Checks.grant("jane", "Project Admin", it) }
        val rule = needs("{u: {type: entities.User, login: 'ck-stranger'}}")
        Checks.attach(project, rule)
        val problem = Checks.usage(project, rule, user = "jane")["problems"].single()
        // The fix for the missing user is not offered to jane.
        assertEquals(0, problem["fixes"].size())
        // Sending the problem id anyway is refused.
        assertEquals(400, Checks.fix(project, rule, problem["id"].asText(), user = "jane").status)
        // The admin reading the same usage sees the one fix, so the fix exists and only jane's
        // view drops it.
        assertEquals(1, Checks.usage(project, rule)["problems"].single()["fixes"].size())
    }

    @Test
    fun `a field is not removed from a project while a rule needs it`() {
        val project = Projects.create("CKD", "Priority", "Estimation")
        Checks.attach(project, needs("{Estimation: {type: entities.Field.integerType}}"))
        // Removing Estimation is refused while the attached rule needs it, with an error key from
        // ProjectListener.
        val refused = Api.delete("admin/projects/$project/fields/Estimation")
        assertEquals(400, refused.status)
        assertTrue(refused.json["error_description"].asText().startsWith("ProjectListener.Rule_"), refused.text)
        // Priority, which no rule needs, can be removed. Estimation is still refused afterwards,
        // so the guard holds beyond the first try.
        assertEquals(204, Api.delete("admin/projects/$project/fields/Priority").status)
        assertEquals(400, Api.delete("admin/projects/$project/fields/Estimation").status)
    }

    @Test
    fun `a bundle value is not deleted while a rule needs it`() {
        val project = Projects.create("CKV").also { Checks.enumField(it, "CkStage", "Draft", "Final") }
        val rule = needs("{CkStage: {type: entities.EnumField.fieldType, final: {name: 'Final'}}}")
        Checks.attach(project, rule)
        val values = "admin/projects/$project/fields/CkStage/values"
        // The usages of the value Final list the rule by its id.
        assertEquals(listOf(rule), Api.get("$values/Final/usages").json.map { it["rule"]["id"].asText() })
        val refused = Api.delete("$values/Final")
        assertEquals(400, refused.status)
        // The refused delete names the rules that hold the value.
        assertEquals(listOf(rule), refused.json["usages"].map { it["rule"]["id"].asText() })
        // Draft has no usages, so deleting it succeeds, and afterwards its usages path is 404.
        assertEquals(0, Api.get("$values/Draft/usages").json.size())
        assertEquals(204, Api.delete("$values/Draft").status)
        assertEquals(404, Api.get("$values/Draft/usages").status)
        // Deleting the unused value leaves the rule unbroken.
        assertFalse(Checks.usage(project, rule)["isBroken"].asBoolean())
    }

    @Test
    fun `a state machine that does not fit a project is left out of its fields`() {
        // A state machine on State in which the initial state Open can move to the target state.
        // The target must be a State value in the project.
        fun machine(target: String) = Checks.rule(ENTITIES + "exports.rule = entities.Issue.stateMachine({title: 'Parking', fieldName: 'State', " +
            "states: {Open: {initial: true, transitions: {park: {targetState: '$target'}}}, '$target': {transitions: {}}}});")
        // Asks the State field's workflow endpoint whether a state machine applies in that
        // project.
        fun hasMachine(project: String) = Api.get("admin/projects/$project/customFields/State/workflow").json["hasStateMachine"].asBoolean()
        val fits = Projects.create("CKS", "State")
        // Fixed is expected to be a State value in CKS, so the machine fits and shows up.
        Checks.attach(fits, machine("Fixed"))
        assertTrue(hasMachine(fits))
        val lacks = Projects.create("CKT", "State")
        // CkParked is no State value in CKT, so attaching reports NoSuchValueProblem and the field
        // shows no machine.
        assertEquals(listOf("NoSuchValueProblem"), kinds(Checks.attach(lacks, machine("CkParked"))))
        assertFalse(hasMachine(lacks))
    }

    @Test
    fun `a workflow usage is broken while one of its rules is`() {
        val project = Projects.create("CKW", "Priority")
        val workflow = Workflows.create("checked-pair", mapOf("fine" to onChange("Fine"),
            "needs" to onChange("Needs", requirements = "{CkWeight: {type: entities.Field.integerType}}")))
        // A single broken rule is enough to mark the whole workflow usage broken: the needs rule
        // lacks CkWeight, while fine has no requirements.
        assertTrue(Api.post("admin/projects/$project/workflows", """{"workflow": {"id": "$workflow"}}""").json["isBroken"].asBoolean())
        val rule = Api.get("admin/workflows/$workflow/rules").json.single { it["name"].asText() == "needs" }["id"].asText()
        // Applying the fix of the rule's only problem must succeed. After it, the workflow usage
        // is no longer broken.
        assertEquals(200, Checks.fix(project, rule, Checks.usage(project, rule)["problems"].single()["id"].asText()).status)
        assertFalse(Api.get("admin/projects/$project/workflows").json.single { it["id"].asText() == workflow }["isBroken"].asBoolean())
    }
}
