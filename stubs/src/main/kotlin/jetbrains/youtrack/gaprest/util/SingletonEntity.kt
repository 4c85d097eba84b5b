// Stand-in for the host's REST layer: an entity of which there is one, named by its class.
package jetbrains.youtrack.gaprest.util

import jetbrains.gap.resource.Entity

open class SingletonEntity : Entity() {
    override val id: String get() = clazz.simpleName
}
