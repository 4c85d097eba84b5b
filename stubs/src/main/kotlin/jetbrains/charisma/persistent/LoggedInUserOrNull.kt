// Stand-in for the host's logged-in user, function form; see README, "Stand-ins".
@file:JvmName("LoggedInUserFunctions")

package jetbrains.charisma.persistent

import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.exodus.entitystore.Entity

/** The user the thread acts as, or null. */
fun getLoggedInUserOrNull(): Entity? = CurrentUserProvider.getCurrentUser()
