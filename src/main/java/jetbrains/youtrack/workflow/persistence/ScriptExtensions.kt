/*
 * Kotlin extensions let typed XdScript and XdScriptPackage wrappers call the legacy workflow
 * helpers, passing each wrapper's underlying entity together with the project's entity and
 * returning the helpers' results unchanged. Package applicability is not delegated this way but
 * computed here, by checking the package's rules one by one.
 */
package jetbrains.youtrack.workflow.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.persistent.WorkflowMethods
import jetbrains.youtrack.workflow.persistent.WorkflowRuleMethods

import kotlinx.dnq.query.asSequence

/**
 * Script specific extensions in entity-store
 */

// region XdScript

fun XdScript.attach(project: XdProject): Entity = WorkflowRuleMethods.attach(entity, project.entity)

fun XdScript.detach(project: XdProject): Entity = WorkflowRuleMethods.detach(entity, project.entity)

fun XdScript.setParameter(project: XdProject, declaredName: String, actualName: String): Entity = WorkflowRuleMethods.setParameter(entity, project.entity, declaredName, actualName)

fun XdScript.isApplicableTo(project: XdProject): Boolean = WorkflowRuleMethods.isApplicable(entity, project.entity)

val XdScript.rule: Rule? get() = WorkflowRuleMethods.getRule(entity)

// endregion


// region XdScriptPackage

fun XdScriptPackage.attach(project: XdProject): Iterable<Entity> = WorkflowMethods.attach(this.entity, project.entity)

fun XdScriptPackage.detach(project: XdProject): Iterable<Entity> = WorkflowMethods.detach(this.entity, project.entity)

/**
 * Uses all over the package's rules, so a package with no rules counts as applicable to any
 * project, and checking stops at the first rule that is not applicable.
 */
fun XdScriptPackage.isApplicableTo(project: XdProject): Boolean = this.rules.asSequence().all { it.isApplicableTo(project) }

// endregion
