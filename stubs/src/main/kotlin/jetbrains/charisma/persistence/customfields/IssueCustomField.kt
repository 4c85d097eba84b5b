// Stand-in for the host's REST resources of an issue's field values: the field of one issue, made
// by IssueCustomField.of (then changed by the IssueCustomFieldPostProcessor beans that accept it);
// see README, "Stand-ins".
package jetbrains.charisma.persistence.customfields

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.customfields.common.DatabaseMultiValueIssueCustomField
import jetbrains.charisma.customfields.common.DatabaseSingleValueIssueCustomField
import jetbrains.charisma.customfields.common.SimpleIssueCustomField
import jetbrains.charisma.customfields.complex.common.BundleElement
import jetbrains.charisma.customfields.complex.user.XdUserBundle
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Secured
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdIssue
import kotlin.reflect.KClass

/** The field (projectCustomField) of one issue. */
abstract class IssueCustomField(
    @get:JsonIgnore open val issue: Issue? = null,
    open val projectCustomField: ProjectCustomField? = null
) : jetbrains.gap.resource.Entity(), Secured {

    override val id: String get() = projectCustomField?.id ?: super.id

    open val name: String? get() = projectCustomField?.xdEntity?.prototype?.name

    @get:JsonIgnore
    protected val xdIssue: XdIssue? get() = issue?.xdEntity

    @get:JsonIgnore
    protected val prototype: XdCustomFieldPrototype? get() = projectCustomField?.xdEntity?.prototype

    override fun canAccess(): Boolean = issue?.canAccess() ?: true
    override fun canUpdate(): Boolean = issue?.canUpdate() ?: false

    companion object {
        /**
         * The resource of the issue's value of the project field: a single or multi-value one for a
         * bundle or user field, a simple one otherwise; then post-processed by the accepting
         * IssueCustomFieldPostProcessor beans.
         */
        fun of(issue: Entity, projectCustomField: Entity): IssueCustomField {
            val issueResource = XodusDatabase.wrap(Issue::class.java, issue)
            val fieldResource = XodusDatabase.wrap(ProjectCustomField::class.java, projectCustomField)
            val prototype = fieldResource.xdEntity.prototype
            val valueClass: KClass<out DatabaseEntity> = if (fieldResource.xdEntity.bundle is XdUserBundle) User::class else BundleElement::class
            var result: IssueCustomField = when {
                prototype.isSimple -> SimpleIssueCustomField(issueResource, fieldResource)
                prototype.type.isMultiValue -> DatabaseMultiValueIssueCustomField(issueResource, fieldResource, valueClass)
                else -> DatabaseSingleValueIssueCustomField(issueResource, fieldResource, valueClass)
            }
            val postProcessors = ServiceLocator.getApplicationContext()
                ?.getBeansOfType(IssueCustomFieldPostProcessor::class.java)?.values.orEmpty()
            for (postProcessor in postProcessors) {
                if (postProcessor.isAcceptable(result)) result = postProcessor.postProcess(result)
            }
            return result
        }
    }
}

/** Beans that change the resource of an issue's field (e.g. one driven by a state machine). */
interface IssueCustomFieldPostProcessor {
    fun postProcess(issueCustomField: IssueCustomField): IssueCustomField

    fun isAcceptable(issueCustomField: IssueCustomField): Boolean
}
