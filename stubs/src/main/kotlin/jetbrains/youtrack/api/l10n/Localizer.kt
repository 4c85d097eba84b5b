// Stand-in for the host's localization: the localizer as a property; see README, "Stand-ins".
package jetbrains.youtrack.api.l10n

import jetbrains.springframework.configuration.runtime.ServiceLocator

/** The "youTrackLocalizer" bean. getLocalizer() (in GetLocalizer.kt) gives the same object. */
val localizer: YouTrackLocalizer
    get() = ServiceLocator.getBean<YouTrackLocalizer>("youTrackLocalizer")
