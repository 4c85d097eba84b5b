/*
 * Wraps an optional workflow event and its display text; reading id throws when no event was
 * supplied.
 */
package jetbrains.charisma.workflow.statemachine

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.Entity

open class Event(@JsonIgnore val workFlowEvent: jetbrains.youtrack.workflow.model.Event? = null, open val presentation: String? = null): Entity() {
    override val id: String
        get() = workFlowEvent!!.key
}
