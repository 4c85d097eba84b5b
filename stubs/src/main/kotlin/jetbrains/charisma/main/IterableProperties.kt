// Stand-in for the host's collection helpers (property forms; a separate file, so that their JVM
// names do not clash with the function forms); see README, "Stand-ins".
package jetbrains.charisma.main

val Iterable<*>.isEmpty: Boolean
    get() = !iterator().hasNext()

val Iterable<*>.isNotEmpty: Boolean
    get() = iterator().hasNext()
