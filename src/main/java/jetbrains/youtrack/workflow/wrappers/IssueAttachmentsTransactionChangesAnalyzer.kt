/*
 * Configures the generic issue-reference changes analyzer for attachments by passing the
 * attachment entity type, its issue link, its metaData property name and its accessibility check.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.youtrack.persistent.XdIssueAttachment
import kotlinx.dnq.util.dbName
import org.springframework.stereotype.Service

@Service
open class IssueAttachmentsTransactionChangesAnalyzer :
    IssueReferencePropertyTransactionChangesAnalyzer<XdIssueAttachment>(
        XdIssueAttachment.entityType,
        XdIssueAttachment::issue,
        arrayOf(XdIssueAttachment::metaData.dbName),
        XdIssueAttachment::isAccessible
    )
