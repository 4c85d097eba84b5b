/*
 * Supplies the workflow resolver for an issue's comments property: the readable comments in
 * creation order, whether they changed in the current transaction, and which were removed in it.
 * The service matches issues and the comments property by database name, and create wraps a
 * ReferencePropertyValueResolver in an anonymous adapter that overrides reading, change detection
 * and removed links. Change detection first checks whether the thread's transaction touched any
 * comment entity at all. Only then does it ask the changes analyzer bean about each comment for
 * the logged-in user.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.scripts.wrappers.ReferencePropertyValueResolver
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Service

@Service
class IssueCommentsPropertyValueResolverFactory : SpecificPropertyValueResolverFactory {

    /**
     * Looked up from the service locator by bean name on every call, so inside isChanged it is
     * fetched once per comment inspected.
     */
    fun getChangesAnalyzer(): IssueCommentTransactionChangesAnalyzer {
        return ServiceLocator.getBean("issueCommentTransactionChangesAnalyzer") as IssueCommentTransactionChangesAnalyzer
    }

    override fun getTypeName(): String {
        return XdIssue.entityType
    }

    override fun getPropertyName(): String {
        return XdIssue::comments.getDBName()
    }

    override fun create(
        wrapperFactory: IterableWrapperFactory?,
        project: Entity,
        metaData: EntityMetaData,
        propertyName: String
    ): PropertyValueResolver {
        return object : ReferencePropertyValueResolverAdapter<XdIssue, Iterable<*>>(
            ReferencePropertyValueResolver(wrapperFactory, project, metaData.getAssociationEndMetaData(propertyName), null)
        ) {

            override fun get(xdEntity: XdIssue): Iterable<*> {
                // Comments the current user cannot read are dropped before sorting, so the result
                // holds only readable comments, oldest first.
                return wrapImmutableIterable(xdEntity.comments.asSequence().filter { it.isAccessible(Operation.READ) }.sortedBy { it.created }.asIterable())
            }

            override fun isChanged(xdEntity: XdIssue): Boolean {
                val threadSession: TransientStoreSession? = transientEntityStore.threadSession
                // The `!!` throws if no session is bound to the current thread. The type check is
                // a cheap pre-test: when no comment entity changed in this transaction, the
                // per-comment analyzer is skipped.
                val transactionContainsEditedComments = threadSession!!.transientChangesTracker.affectedEntityTypes.contains(XdIssueComment.entityType)
                // Changed if at least one comment has changes the analyzer counts as relevant for
                // the logged-in user, or if links were added; the added-links check runs even when
                // no comment entity changed.
                return (transactionContainsEditedComments && !xdEntity.comments.asSequence().filter { getChangesAnalyzer().hasRelevantChanges(it, loggedInUser.toXd<XdUser>()) }.none()) ||
                    getAddedLinks(xdEntity).isNotEmpty()
            }

            // Comments deleted within the current transaction
            override fun getRemovedLinks(xdEntity: XdIssue): WorkflowSequence {
                // A comment counts as removed only if it is flagged deleted and that flag changed
                // in this transaction, so comments deleted in earlier transactions are left out.
                return wrapImmutableIterable(xdEntity.comments.asSequence().filter { it.deleted && it.hasChanges(XdIssueComment::deleted) }.asIterable())
            }
        }
    }
}
