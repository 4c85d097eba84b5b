/*
 * Reports a required project name that wasn't found, in a localized message.
 */
package jetbrains.youtrack.workflow.checker.problem

class NoSuchProjectProblem(val requiredProjectName: String) : SimpleValidationProblem("NoSuchProjectProblem.Required_Project_with_Name_{0}_not_found", requiredProjectName)
