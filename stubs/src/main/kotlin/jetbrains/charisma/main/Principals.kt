// Stand-in for the host's principal access: the bean that runs a thread as another user; see README, "Stand-ins".
package jetbrains.charisma.main

import jetbrains.mps.webr.userManagement.runtime.PrincipalManager
import jetbrains.springframework.configuration.runtime.ServiceLocator

/** The "principalManager" bean. */
val principalManager: PrincipalManager
    get() = ServiceLocator.getBean<PrincipalManager>("principalManager")
