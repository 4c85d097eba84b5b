// Stand-in for the host's scripting API annotations: mark the Kotlin functions and getters that
// scripts may call, with their documentation; see README, "Stand-ins".
package jetbrains.youtrack.api.workflow.annotations

/** Published to scripts; an empty scopes list means every scope. */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiMethod(val scopes: Array<ApiScope> = [])

/** Left out of the generated script stubs (still callable). */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiJsIgnore

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiDoc(val value: String)

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiDocReturns(val value: String)
