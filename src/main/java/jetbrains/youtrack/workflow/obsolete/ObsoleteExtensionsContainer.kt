/*
 * Getter and setter extension functions that read and write the usesMarkdown flag of issue
 * comments and issues directly, with no checks. Each one is deprecated and carries ApiMethod with
 * an empty scopes list, plus ApiJsIgnore.
 */
package jetbrains.youtrack.workflow.obsolete

import jetbrains.youtrack.api.workflow.annotations.ApiJsIgnore
import jetbrains.youtrack.api.workflow.annotations.ApiMethod
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment

@Deprecated("A method used in old WFs. Do not use in your code.")
@ApiMethod(scopes = [])
@ApiJsIgnore
fun XdIssueComment.isUsingMarkdown() = this.usesMarkdown

@Deprecated("A method used in old WFs. Do not use in your code.")
@ApiMethod(scopes = [])
@ApiJsIgnore
fun XdIssueComment.setUsingMarkdown(value: Boolean) {
    // Stores the value as given; nothing else on the comment changes.
    this.usesMarkdown = value
}

@Deprecated("A method used in old WFs. Do not use in your code.")
@ApiMethod(scopes = [])
@ApiJsIgnore
fun XdIssue.isUsingMarkdown() = this.usesMarkdown

@Deprecated("A method used in old WFs. Do not use in your code.")
@ApiMethod(scopes = [])
@ApiJsIgnore
fun XdIssue.setUsingMarkdown(value: Boolean) {
    this.usesMarkdown = value
}
