package jetbrains.youtrack.workflow.persistence

import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

/**
 * Only enabled usages count, and toList runs the query immediately, so the returned list does not
 * track later changes.
 */
val XdScript.usages: Iterable<XdScriptUsage>
    get() = XdScriptUsage.query((XdScriptUsage::script eq this) and (XdScriptUsage::enabled eq true)).toList()

val XdProject.scriptUsages: Iterable<XdScriptUsage>
    get() = XdScriptUsage.query((XdScriptUsage::project eq this) and (XdScriptUsage::enabled eq true)).toList()

val XdScript.projects: Iterable<XdProject>
    get() = usages.map { it.project }

val XdProject.scripts: Iterable<XdScript>
    get() = scriptUsages.map { it.script }

// Distinct workflows of the scripts enabled in this project
val XdProject.scriptPackages: XdQuery<XdScriptPackage>
    get() = XdScriptUsage.query((XdScriptUsage::project eq this) and (XdScriptUsage::enabled eq true))
        .mapDistinct(XdScriptUsage::script)
        .mapDistinct(XdScript::workflow)

/**
 * A project appears once per rule enabled in it, so projects can repeat; unlike scriptPackages,
 * nothing here removes duplicates.
 */
val XdScriptPackage.projects: Iterable<XdProject>
    get() = rules.asIterable().flatMap { it.projects }
