/*
 * Validates one workflow rule against one project and returns the problems found. check first
 * compares the workflow's minimal API version with the running build and, on a mismatch, returns
 * only that problem. Otherwise it checks that the action name is unique, then resolves each of the
 * rule's requirements in the project and passes them to a TypeChecker that calls back into this
 * class. The callbacks append to the problems list, which check returns.
 */
package jetbrains.youtrack.workflow.checker

import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.workflow.checker.problem.ActionNameIsNotUniqueProblem
import jetbrains.youtrack.workflow.checker.problem.BadCardinalityProblem
import jetbrains.youtrack.workflow.checker.problem.BadTypeNameProblem
import jetbrains.youtrack.workflow.checker.problem.IncompatibleVersionProblem
import jetbrains.youtrack.workflow.checker.problem.NoSuchFieldProblem
import jetbrains.youtrack.workflow.checker.problem.NoSuchIssueLinkProblem
import jetbrains.youtrack.workflow.checker.problem.ValidationProblem
import jetbrains.youtrack.workflow.model.RequirementsValidationContext
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.model.StatelessActionRule
import jetbrains.youtrack.workflow.requirement.FieldRequirement
import jetbrains.youtrack.workflow.requirement.TypeRequirement
import jetbrains.youtrack.workflow.wrappers.XdValueResolveUtil

import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.youtrack.config.centralManager
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.workflow.persistent.loadedRulesLocal

import kotlinx.dnq.toXd

class WorkflowChecker(val rule: Rule, val project: XdProject, private val resolveUtil: XdValueResolveUtil) : TypeProblemListener {

    /**
     * Filled by the listener callbacks and by the uniqueness check; each call to check appends to
     * this same list.
     */
    private val problems = mutableListOf<ValidationProblem>()
    /**
     * Passes this as the listener, so the checker's reports land in problems.
     */
    private val checker = getTypeChecker(rule, resolveUtil, this)

    fun check(): Iterable<ValidationProblem> {
        checkVersion()?.let {
            return listOf(it)
        }
        // Requirements are resolved as the rule's run-as user when one is set, otherwise as the
        // current logged-in user, which may be none.
        val onBehalfOfUser = rule.onBehalfOfUser?.toXd<XdUser>() ?: loggedInUserOrNull?.toXd<XdUser>()
        checkActionNameIsUnique()
        // The scripting context and the temporary principal are set before resolution and removed
        // in reverse order by the nested finally blocks, even when a check throws.
        scriptingContextHolder.set(RequirementsValidationContext(rule.fqName, project.entity))
        try {
            try {
                principalManager.setTemporaryServerPrincipal(onBehalfOfUser?.entity)
                for (requirement in rule.requirements) {
                    val resolver = resolveUtil.getProjectEntityValueResolver(
                            null, project.entity, requirement.name, false)
                    checker.check(requirement, resolver)
                }
            } finally {
                principalManager.unsetTemporaryServerPrincipal()
            }
        } finally {
            scriptingContextHolder.remove()
        }
        return problems
    }

    private fun checkVersion(): ValidationProblem? {
        // A missing script, workflow or minimal version means there is no version constraint.
        val minimalApiVersion = rule.scriptEntity?.toXd<XdScript>()?.workflow?.minimalApiVersion ?: return null
        // Only the last dot-separated segment is compared: for a minimal version "1.2.346" on
        // application build 345, 346 > 345 yields IncompatibleVersionProblem.
        val buildNumberStr = minimalApiVersion.substringAfterLast(".")
        try {
            val buildNumber = buildNumberStr.toInt()
            val applicationBuild = centralManager.appicationBuild.toInt()
            if (buildNumber > applicationBuild) {
                return IncompatibleVersionProblem("${centralManager.appicationVersion}.$applicationBuild", minimalApiVersion)
            }
        } catch (ex: NumberFormatException) {
            // non-numeric build numbers skip the version check
        }
        return null
    }

    private fun checkActionNameIsUnique() {

        // Only stateless action rules are checked. Among the project's action rules, the first
        // other rule with the same event name whose script was updated earlier than this rule's
        // script is reported, so the newer of two clashing rules carries the problem.
        if (rule is StatelessActionRule) {
            val rulesList = loadedRulesLocal.getActionRulesForProject(project.entity)

            rulesList.find {
                it != rule &&
                        rule.event.name == it.event.name &&
                        rule.scriptEntity.toXd<XdScript>().updated > it.scriptEntity.toXd<XdScript>().updated
            }?.let {
                problems.add(ActionNameIsNotUniqueProblem(it))
            }
        }
    }

    override fun noSuchField(typeRequirement: TypeRequirement, fieldRequirement: FieldRequirement) {
        val typeName = fieldRequirement
                .type?.name
        // Fields typed as issue links or issues are reported as missing links, and all other
        // fields as missing fields.
        if (typeName != XdIssueLinkPrototype.entityType && typeName != XdIssue.entityType) {
            problems.add(NoSuchFieldProblem(rule, project, typeRequirement, fieldRequirement))
        } else {
            problems.add(NoSuchIssueLinkProblem(rule, project, typeRequirement, fieldRequirement))
        }
    }

    override fun noSuchValue(typeRequirement: TypeRequirement, typeResolver: EntityValueResolver, value: String) {
        problems.add(workflowProblemProvider.createProblem(rule, project, typeRequirement, typeResolver, value))
    }

    override fun badTypeName(fieldRequirement: FieldRequirement, resolver: TypedValueResolver) {
        problems.add(BadTypeNameProblem(fieldRequirement, resolver))
    }

    override fun badCardinality(fieldRequirement: FieldRequirement, resolver: TypedValueResolver) {
        problems.add(BadCardinalityProblem(fieldRequirement, resolver))
    }
}
