/*
 * Looks up the workflow problem provider bean from the service locator on every access.
 */
package jetbrains.youtrack.workflow.checker

import jetbrains.springframework.configuration.runtime.ServiceLocator

val workflowProblemProvider get() = ServiceLocator.getBean("workflowProblemProvider") as WorkflowProblemProvider
