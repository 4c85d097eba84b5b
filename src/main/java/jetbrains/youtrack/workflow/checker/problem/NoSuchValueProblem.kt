/*
 * Base problem for a name that a workflow expects among an entity type's values but that a project
 * lacks. The message names the value, the resolver's type name and the project. Identity is the
 * project, the resolver's type name and the expected value, and subclasses that change only the
 * message or fixes inherit it.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.wrappers.CustomReferenceFieldValueResolver
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.workflow.checker.QuickFix
import jetbrains.youtrack.workflow.checker.problem.fix.AddValueToCustomFieldFix
import jetbrains.youtrack.workflow.requirement.TypeRequirement
import kotlinx.dnq.toXd

open class NoSuchValueProblem(
    val project: XdProject,
    val typeRequirement: TypeRequirement?,
    val entityValueResolver: EntityValueResolver?,
    val expectedValue: String
) : ValidationProblem() {
    override val message: String
        get() {
            // A null resolver, or one with no type name, leaves the field name in the message
            // empty.
            val typeName = entityValueResolver?.typeName ?: ""

            return localizer.localizedMsg(
                "NoSuchValueProblem.Add_value_{0}_to_the_field_{1}_in_the_{2}_project",
                expectedValue,
                typeName,
                project.name
            )
        }

    override val quickFixes: Iterable<QuickFix>
        get() {
            if (entityValueResolver is CustomReferenceFieldValueResolver) {
                val prototype = entityValueResolver.prototype.toXd<XdCustomFieldPrototype>()
                // For a custom reference field resolver, the fix adds the value to that field's
                // settings in this project; if the prototype has no field in this project, no fix
                // is offered.
                return prototype.getProjectCustomField(project)?.let { projectField ->
                    listOf(AddValueToCustomFieldFix(projectField, expectedValue))
                } ?: emptyList<QuickFix>()
            }
            return super.quickFixes
        }

    /**
     * Resolvers count as equal when their type names match, so two different resolver objects for
     * the same type give equal problems.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return (other as? NoSuchValueProblem)?.let {
            project == it.project &&
                equalsEntityValueResolver(it.entityValueResolver) &&
                expectedValue == it.expectedValue
        } ?: false
    }

    /**
     * Hashes the same three parts that equals compares, reducing the resolver to its type name, so
     * hash stays consistent with equals.
     */
    override fun hashCode(): Int {
        return project.hashCode()
            .xor(entityValueResolver?.typeName?.hashCode() ?: 0)
            .xor(expectedValue.hashCode())
    }

    private fun equalsEntityValueResolver(that: EntityValueResolver?) = entityValueResolver?.typeName == that?.typeName
}
