/*
 * Exposes two workflow services as top-level properties; each getter looks the bean up by name in
 * ServiceLocator on every read and casts it to the expected type.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.workflow.checker.CachingWorkflowRuleProblemChecker
import jetbrains.youtrack.workflow.loaders.PredefinedWorkflowsLoader

val cachingWorkflowRuleProblemChecker: CachingWorkflowRuleProblemChecker
        get() = ServiceLocator.getBean("cachingWorkflowRuleProblemChecker") as CachingWorkflowRuleProblemChecker

val predefinedWorkflowsLoader: PredefinedWorkflowsLoader
    get() = ServiceLocator.getBean("predefinedWorkflowsLoader") as PredefinedWorkflowsLoader
