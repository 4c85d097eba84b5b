// Stand-in for the host's command language: its predefined fields; see README, "Stand-ins".
package jetbrains.charisma.keyword

import jetbrains.springframework.configuration.runtime.ServiceLocator

/** The "predefinedFieldAction" bean. */
val predefinedFieldAction: PredefinedFieldAction
    get() = ServiceLocator.getBean<PredefinedFieldAction>("predefinedFieldAction")
