/*
 * Spring component that attaches a ProjectListener to the transient entity store for XdProject
 * once the service locator finishes initialising.
 */
package jetbrains.youtrack.workflow.listener

import javax.annotation.PostConstruct

import jetbrains.youtrack.gaprest.getTransientEntityStore
import jetbrains.youtrack.persistent.XdProject
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter

import kotlinx.dnq.listener.addListener

import org.springframework.stereotype.Component

@Component
class RegisterProjectListener : ServiceLocatorAdapter() {
    @PostConstruct
    fun init() {
        // Sets modelMetaData as a dependee during PostConstruct, which runs before onAfterInit
        // registers the listener.
        dependees = listOf("modelMetaData")
    }

    override fun onAfterInit() {
        // Each call adds a new listener instance.
        XdProject.addListener(getTransientEntityStore(), ProjectListener())
    }
}
