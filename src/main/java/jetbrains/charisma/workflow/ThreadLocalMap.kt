package jetbrains.charisma.workflow

/**
 * A string map of its own for each thread, empty at first; it keeps what a workflow script sets
 * for its next HTTP request on that thread.
 */
class ThreadLocalMap : ThreadLocal<MutableMap<String, String>>() {
    override fun initialValue(): MutableMap<String, String> = LinkedHashMap()
}
