/*
 * Persistent entity that links exactly one issue to a long time value and an event string, with a
 * companion that serves as its legacy entity type.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

class XdScheduledEvent(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<ScheduledEventImpl, XdScheduledEvent>()

    val issue by xdLink1(XdIssue)
    val time by xdLongProp()
    val event by xdStringProp()
}
