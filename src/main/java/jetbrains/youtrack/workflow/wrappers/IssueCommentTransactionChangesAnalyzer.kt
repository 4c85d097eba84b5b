/*
 * Configures the same generic analyzer for comments, passing the comment entity type, its issue
 * link, its project property name and its accessibility check.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.util.dbName
import org.springframework.stereotype.Service

@Service
class IssueCommentTransactionChangesAnalyzer : IssueReferencePropertyTransactionChangesAnalyzer<XdIssueComment>(
    XdIssueComment.entityType,
    XdIssueComment::issue,
    arrayOf(XdIssueComment::project.dbName),
    XdIssueComment::isAccessible
)
