// Stand-in for the host's scripts: the "scriptingContextHolder" bean as a property; see README, "Stand-ins".
@file:JvmName("ScriptingContextHolderProperty")
package jetbrains.youtrack.scripts.persistent

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.scripts.model.ScriptingContextHolder

val scriptingContextHolder: ScriptingContextHolder
    get() = ServiceLocator.getBean("scriptingContextHolder")
