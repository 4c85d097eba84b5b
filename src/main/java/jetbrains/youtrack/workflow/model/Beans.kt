/*
 * Exposes the ruleLoader bean, looked up by name on each read.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.springframework.configuration.runtime.ServiceLocator

val ruleLoader: RhinoRuleLoader
  get() = ServiceLocator.getBean("ruleLoader") as RhinoRuleLoader
