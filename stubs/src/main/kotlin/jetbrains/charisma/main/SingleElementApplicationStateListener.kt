// Stand-in for the host's application lifecycle: a listener for one state; see README, "Stand-ins".
package jetbrains.charisma.main

import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.ApplicationStateListener

/**
 * changed() runs once, when the application reaches the given state.
 */
abstract class SingleElementApplicationStateListener(private val state: ApplicationState) : ApplicationStateListener {
    abstract fun changed()

    override fun stateReached(state: ApplicationState) {
        if (state == this.state) {
            changed()
        }
    }
}
