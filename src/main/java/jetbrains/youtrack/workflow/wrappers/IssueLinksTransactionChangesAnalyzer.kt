/*
 * Picks out transaction changes that affect issue links and reports which issues they touch. Only
 * issue updates qualify: the issue was just marked deleted, or a draft has just become a real
 * issue. For a qualifying change, every issue linked to the changed one is returned as a set of
 * entities.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.charisma.main.toSet
import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.configuration.TransactionChangesAnalyzer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.getAllLinkedIssues
import kotlinx.dnq.toXd
import kotlinx.dnq.util.getOldValue
import org.springframework.stereotype.Service

@Service
open class IssueLinksTransactionChangesAnalyzer : TransactionChangesAnalyzer {

    override fun isApplicableTo(change: TransientEntityChange): Boolean {
        val entity = change.transientEntity
        if (change.changeType == EntityChangeType.UPDATE && entity.type == XdIssue.entityType) {
            val issue = entity.toXd<XdIssue>()
            // Comparing with `!= true` also treats a null old value as not deleted, so the issue
            // qualifies as soon as deleted becomes true in this transaction.
            if (issue.deleted && issue.getOldValue(XdIssue::deleted) != true) {
                return true
            }
            // Applies when a draft has just been turned into a real issue
            return issue.draftOwner == null && issue.getOldValue(XdIssue::draftOwner) != null
        }
        return false
    }

    override fun getAffectedIssues(change: TransientEntityChange): Set<Entity> {
        // Each linked issue is mapped back to its entity, and duplicates collapse in the set.
        return getAllLinkedIssues(change.transientEntity.toXd()).toSet { it.entity }
    }

}
