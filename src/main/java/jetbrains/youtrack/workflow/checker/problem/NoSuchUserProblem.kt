/*
 * Reports a user login that cannot be found, with a fixed localized message and one fix that
 * registers that login.
 */
package jetbrains.youtrack.workflow.checker.problem

class NoSuchUserProblem(val requiredUserLogin: String) :
    SimpleValidationProblem("NoSuchUserProblem.Create_User_with_Login_{0}", requiredUserLogin) {

    /**
     * Hash and equality depend only on the login, so problems for the same login count as
     * duplicates.
     */
    override fun hashCode(): Int {
        return requiredUserLogin.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        val noSuchUserProblem = other as? NoSuchUserProblem
        return noSuchUserProblem?.let { requiredUserLogin == it.requiredUserLogin } ?: false
    }

    override val quickFixes: List<RegisterUserQuickFix>
        get() = listOf(RegisterUserQuickFix(requiredUserLogin))

}
