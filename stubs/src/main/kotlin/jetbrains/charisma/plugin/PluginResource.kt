// Stand-in for the host's REST plug-ins: sub-resources mounted under a host resource; see README, "Stand-ins".
package jetbrains.charisma.plugin

/**
 * A bean that adds the sub-resource `path` under each item of a host resource (e.g. under
 * admin/projects/{id}); the host resource calls invoke(item) to get it.
 */
interface PluginResource<T> {
    val path: String

    operator fun invoke(item: T): Any
}
