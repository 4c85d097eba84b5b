/*
 * Looks up the valueResolveUtil bean from the service locator on every read.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.springframework.configuration.runtime.ServiceLocator

val valueResolveUtil get() = ServiceLocator.getBean("valueResolveUtil") as XdValueResolveUtil
