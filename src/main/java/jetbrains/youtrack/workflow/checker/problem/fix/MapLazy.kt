package jetbrains.youtrack.workflow.checker.problem.fix

/**
 * Maps on demand: the transform runs for an element only when the sequence reaches it, so
 * firstOrNull stops after the first match.
 */
fun <T, R> Iterable<T>.mapLazy(transform: (T) -> R): Sequence<R> = asSequence().map(transform)
