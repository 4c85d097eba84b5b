/*
 * Supplies the resolver that workflow scripts use for an issue's project reference, rejecting null
 * and refreshing the issue's project data after a real change. `create` wraps a
 * `ReferencePropertyValueResolver` in a typed adapter, so reads go through the delegate and only
 * `set` is replaced.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.wrappers.ProjectReferenceResolver
import jetbrains.youtrack.scripts.wrappers.ReferencePropertyValueResolver
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class IssueProjectPropertyValueResolverFactory : SpecificPropertyValueResolverFactory {

    /**
     * Together with `getPropertyName`, this pairs the factory with the `project` property of
     * `Issue` entities.
     */
    override fun getTypeName() = "Issue"
    override fun getPropertyName() = "project"

    /**
     * Injected by Spring, so it is only set once the bean is wired, and `create` must not be
     * called before that.
     */
    @Autowired
    lateinit var valueResolver: ProjectReferenceResolver

    override fun create(iterableWrapperFactory: IterableWrapperFactory?,
                        project: Entity,
                        entityMetaData: EntityMetaData, propertyName: String): PropertyValueResolver {
        // Looks up the association end for the requested property, which the delegate needs to
        // read and write the link.
        val associationEndMetaData = entityMetaData.getAssociationEndMetaData(propertyName)
        return object : ReferencePropertyValueResolverAdapter<XdIssue, XdProject>(
                ReferencePropertyValueResolver(iterableWrapperFactory, project, associationEndMetaData, valueResolver)) {
            override fun set(issue: XdIssue, value: XdProject?) {
                // Null is rejected because an issue must always keep a project.
                if (value == null) throw IllegalArgumentException("issue.project can not be null")
                val oldProject = issue.project
                // Setting the same project again changes nothing and skips the reset.
                if (oldProject != value) {
                    issue.project = value

                    // OK, project has been changed. Reseting it's reference data
                    issue.resetProjectData(issue.isDraft, issue.isNew, true)
                }
            }
        }
    }
}
