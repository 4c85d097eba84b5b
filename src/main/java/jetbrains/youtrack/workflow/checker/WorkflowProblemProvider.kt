/*
 * Routes creation of a missing-value validation problem to the provider registered for the
 * resolver's entity type. Spring calls setProviders before use, filling the lookup that
 * createProblem reads.
 */
package jetbrains.youtrack.workflow.checker

import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.workflow.checker.problem.ValidationProblem
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.requirement.TypeRequirement
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("workflowProblemProvider")
class WorkflowProblemProvider {
    private lateinit var noSuchValueProviders: Map<String, NoSuchValueProblemProvider>
    private val defaultProvider = DefaultNoSuchValueProblemProvider()

    fun createProblem(rule: Rule, project: XdProject, requirement: TypeRequirement,
                      typeResolver: EntityValueResolver, value: String): ValidationProblem {
        // Both sides are lower-cased, so a type name "Tag" matches a provider for "tag"; a null
        // type name finds no entry and falls back to the default provider.
        val provider = noSuchValueProviders[typeResolver.typeName?.toLowerCase()] ?: defaultProvider
        return provider.createProblem(rule, project, requirement, typeResolver, value)
    }

    /**
     * Property is needed for Spring only.
     */
    @Autowired
    fun setProviders(providers: Collection<NoSuchValueProblemProvider>) {
        // If two providers share a lower-cased entity type, associateBy keeps the last one.
        noSuchValueProviders = providers.associateBy { it.entityType.toLowerCase() }
    }
}
