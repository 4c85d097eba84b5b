/*
 * Exposes an issue's attachments property to workflow scripts through a resolver adapter built on
 * a reference resolver for that association. Reads return only attachments the current user may
 * read, ordered by creation time, as an immutable iterable. Change detection combines the
 * attachments changes analyzer with links added in the transaction.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.scripts.wrappers.ReferencePropertyValueResolver
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import kotlinx.dnq.util.dbName
import org.springframework.stereotype.Service

@Service
class IssueAttachmentsPropertyValueResolverFactory : SpecificPropertyValueResolverFactory {

    /**
     * Fetched from the service locator on each access instead of being injected into the service.
     */
    internal val changesAnalyzer: IssueAttachmentsTransactionChangesAnalyzer
        get() = ServiceLocator.getBean("issueAttachmentsTransactionChangesAnalyzer") as IssueAttachmentsTransactionChangesAnalyzer

    override fun getTypeName() = XdIssue.entityType

    override fun getPropertyName() = XdIssue::attachments.dbName

    override fun create(wrapperFactory: IterableWrapperFactory?, project: Entity, metaData: EntityMetaData, propertyName: String): PropertyValueResolver {
        return object : ReferencePropertyValueResolverAdapter<XdIssue, Iterable<*>>(
            ReferencePropertyValueResolver(wrapperFactory, project, metaData.getAssociationEndMetaData(propertyName), null)
        ) {
            /**
             * Filtering runs before sorting, so unreadable attachments never reach the wrapper;
             * sortedBy is stable, so attachments with equal timestamps keep their original order.
             */
            override fun get(xdEntity: XdIssue): Iterable<*> {
                return wrapImmutableIterable(xdEntity.attachments.asSequence()
                    .filter { attachment -> attachment.isAccessible(Operation.READ) }
                    .sortedBy { it.created }.asIterable())
            }

            override fun isChanged(xdEntity: XdIssue): Boolean {
                // Requires a session on the current thread, or the !! throws. The affected-types
                // check lets the per-attachment analysis be skipped when no attachment entity
                // changed at all. Because && binds tighter than ||, added links count as a change
                // even when that check is false.
                val transactionContainsEditedAttachments = transientEntityStore.threadSession!!.transientChangesTracker.affectedEntityTypes.contains(XdIssueAttachment.entityType)
                // Changed if an existing attachment has relevant changes in this transaction, or links were added
                return transactionContainsEditedAttachments &&
                        xdEntity.attachments.asSequence()
                            .filter { attachment -> changesAnalyzer.hasRelevantChanges(attachment, loggedInUser.toXd<XdUser>()) }
                            .any() || getAddedLinks(xdEntity).isNotEmpty()
            }
        }
    }
}
