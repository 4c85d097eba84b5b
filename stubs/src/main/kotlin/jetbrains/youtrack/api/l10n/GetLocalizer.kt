// Stand-in for the host's localization: the localizer as a function (a separate file, so that its JVM
// name does not clash with the getter of `localizer`); see README, "Stand-ins".
package jetbrains.youtrack.api.l10n

fun getLocalizer(): YouTrackLocalizer = localizer
