/*
 * Keeps a key-to-visitor registry in registration order. setVisitors refuses a key already held by
 * any visitor, including ones from earlier calls. Keys added before the clash remain registered.
 */
package jetbrains.youtrack.workflow.model.ruleVisitors

class ObjectVisitors {

  val visitors: MutableMap<String, ObjectVisitor<Any, Any>> = LinkedHashMap()

  fun setVisitors(visitors: List<ObjectVisitor<out Any, Any>>) {
    for (visitor in visitors) {
      for (key in visitor.keys) {
        val existing = this.visitors[key]
        if (existing == null) {
          // Registration erases the result type, so callers cast what visit returns.
          @Suppress("UNCHECKED_CAST")
          this.visitors[key] = visitor as ObjectVisitor<Any, Any>
        } else throw IllegalArgumentException("Visitors of class " + existing.javaClass.name + " and " + visitor.javaClass.name + " declare the same key: $key")
      }
    }
  }

  operator fun get(key: String): ObjectVisitor<Any, Any> {
    // Unknown keys fail here rather than returning null.
    return visitors[key] ?: throw IllegalArgumentException("No visitor registered under key $key")
  }
}
