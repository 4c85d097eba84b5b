/*
 * Works out which issue a changed entity belongs to, so that a change to that entity can count as
 * a change to the issue. Subclasses supply the entity type, the property that leads to the issue,
 * the properties to ignore, and an access check.
 */
package jetbrains.youtrack.workflow.wrappers

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.charisma.persistent.getLoggedInUserOrNull
import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.configuration.TransactionChangesAnalyzer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

abstract class IssueReferencePropertyTransactionChangesAnalyzer<E : XdEntity>(
        val entityType: String,
        val issueProperty: KProperty1<E, XdIssue?>,
        val ignoredProperties: Array<String>,
        val isAccessible: (entity: E, permission: Operation, user: XdUser?) -> Boolean
) : TransactionChangesAnalyzer {

    /**
     * Only changes to entities of the configured type are handled.
     */
    override fun isApplicableTo(change: TransientEntityChange): Boolean = change.transientEntity.type == entityType

    override fun getAffectedIssues(change: TransientEntityChange): Set<Entity> {
        var affected: Set<Entity> = emptySet()
        // Creations and deletions return an empty set.
        if (change.changeType == EntityChangeType.UPDATE) {

            // With no logged-in user, no issue is reported.
            getLoggedInUserOrNull()?.let { loggedUser ->
                val tracked = change.transientEntity.toXd<E>()
                val relevantChanges = hasRelevantChanges(tracked, loggedUser.toXd())
                if (relevantChanges) {
                    // An entity that has no issue yields an empty set and never the issue of
                    // another entity.
                    issueProperty.get(tracked)?.let { issue ->
                        affected = setOf(issue.entity)
                    }
                }
            }
        }

        return affected
    }

    /**
     * The changes must touch properties outside `ignoredProperties`. The user must also be able to
     * read the entity. Because `&&` short-circuits, the access check runs only when such changes
     * exist.
     */
    fun hasRelevantChanges(xdEntity: E, user: XdUser): Boolean =
            EntityOperations.hasChangesExcepting(xdEntity.entity as TransientEntity, ignoredProperties) &&
                    isAccessible(xdEntity, Operation.READ, user)
}
