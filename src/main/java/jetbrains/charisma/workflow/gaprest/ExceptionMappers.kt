/*
 * Decides whether an issue is a draft by casting the container's issue to IssueImpl and asking it
 * about the given issue.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.persistent.IIssueContainer
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.entitystore.Entity

fun isDraft(container: IIssueContainer, issue: Entity): Boolean = (container.issue.asPersistentClass() as IssueImpl).isDraft(issue)
