/*
 * Chooses the checker for a rule: MpsTypeChecker when the rule's script belongs to a workflow
 * flagged as an MPS package, and plain TypeChecker otherwise, including when the rule has no
 * script.
 */
@file:JvmName("TypeCheckerKt")

package jetbrains.youtrack.workflow.checker

import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.wrappers.XdValueResolveUtil

import kotlinx.dnq.toXd

fun getTypeChecker(rule: Rule, resolveUtil: XdValueResolveUtil,
                   listener: TypeProblemListener): TypeChecker {
    val script = rule.scriptEntity?.toXd<XdScript>()
    return if (script?.workflow?.isMpsPackage == true) MpsTypeChecker(listener, resolveUtil) else TypeChecker(listener, resolveUtil)
}
