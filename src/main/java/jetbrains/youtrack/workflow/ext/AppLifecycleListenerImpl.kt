/*
 * Ties the workflow subsystem to the application lifecycle. start subscribes the model and script
 * change listeners, forces several beans and the loaded rules to initialise, then reschedules
 * queued events. stop unsubscribes the same listeners, stops the on-schedule rules and destroys
 * the custom fields holder.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.charisma.main.LocalScoped
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.workflow.persistent.getLoadedRules
import org.springframework.stereotype.Component

@LocalScoped
@Component
class AppLifecycleListenerImpl : AppLifecycleListener {
    override fun start() {
        // The !! means start throws if getInstance returns null.
        EventsMultiplexerLegacy.getInstance()!!.addListener("Workflow", workflowModelChangeListener)
        EventsMultiplexerLegacy.getInstance()!!.addListener("Script", scriptChangeListener)
        // ensure workflowUser will be initialised
        (ServiceLocator.getBean("workflowUser") as Entity).hashCode()
        yCustomFieldsHolder.init()
        //trigger initialization of loadedRules
        getLoadedRules().javaClass
        //trigger initialization of statelessOnScheduleRulesListener
        statelessOnScheduleRulesListener.javaClass
        // Rescheduling comes last, after the rules and the on-schedule listener have been
        // initialised.
        scheduledEventsQueue.reschedule()
    }

    /**
     * Undoes start in roughly the same order: listeners first, then rules, then the custom fields
     * holder.
     */
    override fun stop() {
        EventsMultiplexerLegacy.removeListenerSafe("Workflow", workflowModelChangeListener)
        EventsMultiplexerLegacy.removeListenerSafe("Script", scriptChangeListener)
        statelessOnScheduleRulesListener.stopRules();
        yCustomFieldsHolder.destroy()
    }
}
