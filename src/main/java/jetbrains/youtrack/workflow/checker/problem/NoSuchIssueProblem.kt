/*
 * Reports that a rule refers to an issue ID that couldn't be found, with the ID put into the
 * localized message.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.youtrack.api.l10n.localizer

class NoSuchIssueProblem(val issueId: String?) : ValidationProblem() {
    override val message: String
        get() = localizer.localizedMsg("NoSuchIssueProblem.Required_issue_with_id_{0}_not_found", issueId)
}
