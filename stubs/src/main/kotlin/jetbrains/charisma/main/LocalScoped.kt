// Stand-in for the host's bean scopes: marks beans kept per application instance; see README, "Stand-ins".
package jetbrains.charisma.main

/**
 * The host keeps such beans in its "local" scope, one per application instance. The stand-in runs one
 * instance, so these beans are plain singletons of the context.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
annotation class LocalScoped
