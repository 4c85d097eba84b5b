// Stand-in for the host's configuration: the application name, version and build bean; see README, "Stand-ins".
package jetbrains.youtrack.config

import jetbrains.springframework.configuration.runtime.ServiceLocator
import webr.framework.controller.CentralManager

/** The "centralManager" bean. */
val centralManager: CentralManager
    get() = ServiceLocator.getBean<CentralManager>("centralManager")
