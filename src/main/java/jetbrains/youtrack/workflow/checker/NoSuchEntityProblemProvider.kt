/*
 * Base provider keyed by the entity type of the given XdEntityType.
 */
package jetbrains.youtrack.workflow.checker

import kotlinx.dnq.XdEntityType

abstract class NoSuchEntityProblemProvider(type: XdEntityType<*>) : NoSuchValueProblemProvider {
    override val entityType: String = type.entityType
}
