// Stand-in for the host's logged-in user: the user the thread acts as (see CurrentUserProvider);
// without one, the user "guest" when there is such a user; see README, "Stand-ins".
package jetbrains.charisma.persistent

import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdUser

/** The user the thread acts as, or the guest user; throws when there is neither. */
val loggedInUser: Entity
    get() = CurrentUserProvider.getCurrentUser() ?: XdUser.findUser("guest")?.entity
        ?: throw IllegalStateException("No user is logged in")

/** The user the thread acts as, or null. */
val loggedInUserOrNull: Entity?
    get() = CurrentUserProvider.getCurrentUser()
