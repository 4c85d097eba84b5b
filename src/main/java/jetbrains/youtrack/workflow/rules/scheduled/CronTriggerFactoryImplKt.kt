/*
 * Top-level accessor that fetches the trigger factory bean by name from the service locator on
 * every read.
 */
@file:JvmName("CronTriggerFactoryImplKt")

package jetbrains.youtrack.workflow.rules.scheduled

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.workflow.model.TriggerFactory

val triggerFactory: TriggerFactory
    get() = ServiceLocator.getBean("triggerFactory") as TriggerFactory
