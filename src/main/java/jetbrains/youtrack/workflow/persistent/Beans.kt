/*
 * Looks up the rule registry beans by name through the service locator, casting each to its
 * interface.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getLoadedRules(): LoadedRules {
    return ServiceLocator.getBean("loadedRules") as LoadedRules
}

val loadedRulesLocal: LoadedRulesLocal
    get() = ServiceLocator.getBean("loadedRulesLocal") as LoadedRulesLocal
