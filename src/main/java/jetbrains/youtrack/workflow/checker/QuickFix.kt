package jetbrains.youtrack.workflow.checker

import jetbrains.exodus.entitystore.Entity

/**
 * A fix offered for a validation problem. Problems list only the fixes the current user may
 * apply, and the REST layer shows their descriptions and applies the chosen ones.
 *
 * @param project the project the fix was offered for; fixes that are not tied to one pass none
 */
abstract class QuickFix(val project: Entity? = null) {
    /**
     * Shown to the user as markup, so values put into it are HTML-escaped.
     */
    abstract val description: String

    abstract fun apply()

    abstract fun isAccessible(user: Entity): Boolean
}
