// Stand-in for the host's scripts: the "scriptingContextHolder" bean as a function; see README, "Stand-ins".
@file:JvmName("ScriptingContextHolderFunction")
package jetbrains.youtrack.scripts.persistent

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.scripts.model.ScriptingContextHolder

fun getScriptingContextHolder(): ScriptingContextHolder = ServiceLocator.getBean("scriptingContextHolder")
