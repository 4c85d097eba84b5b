/*
 * Looks up the objectVisitors registry bean by name on each call.
 */
package jetbrains.youtrack.workflow.model.ruleVisitors

import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getObjectVisitors(): ObjectVisitors {
  return ServiceLocator.getBean("objectVisitors") as ObjectVisitors
}
