/*
 * Wraps a parse exception as a problem whose message is the exception's own, with fixed text when
 * that message is null.
 */
package jetbrains.youtrack.workflow.checker.problem

class ParseErrorProblem(val e: Exception) : ValidationProblem() {
    override val message: String
        get() = e.message ?: "Unspecified parse error"
}
