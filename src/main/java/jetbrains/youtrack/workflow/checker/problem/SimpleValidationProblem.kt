/*
 * Base for problems whose message is a single localization key with fixed string parameters, both
 * stored at construction and localized again on each read.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.youtrack.api.l10n.localizer

abstract class SimpleValidationProblem(private val messageKey: String, private vararg val messageParams: String) : ValidationProblem() {
    override val message: String
        get() = localizer.localizedMsg(messageKey, *messageParams)

}
