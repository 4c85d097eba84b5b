// Stand-in for the host's old data API: the legacy persistent class of an entity's type; see
// README, "Stand-ins".
package jetbrains.dnq.lang

import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

fun Entity.asPersistentClass(): Any = DnqUtils.getPersistentClassInstance<Any>(this, type)
