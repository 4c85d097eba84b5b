// Stand-in for the host's collection helpers (function forms); see README, "Stand-ins".
package jetbrains.charisma.main

/** Whether the iterable has an element; null counts as empty. */
fun isNotEmpty(it: Iterable<*>?): Boolean = it != null && it.iterator().hasNext()

/** The number of elements; null counts as empty. */
fun getSize(it: Iterable<*>?): Int = it?.count() ?: 0

fun Iterable<*>.isEmpty(): Boolean = !iterator().hasNext()

fun <T, R> Iterable<T>.toSet(transform: (T) -> R): Set<R> = mapTo(LinkedHashSet(), transform)
