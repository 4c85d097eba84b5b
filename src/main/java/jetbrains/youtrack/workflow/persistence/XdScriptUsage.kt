/*
 * Persistent XdScriptUsage links one script to one project with an enabled flag and owns that
 * pairing's parameters. The extension properties below query only enabled usages and map them to
 * scripts, projects or packages, so disabled usages never show up through them.
 */
package jetbrains.youtrack.workflow.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.workflow.persistent.ScriptUsageImpl

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink1

class XdScriptUsage(entity: Entity) : XdEntity(entity) {

    companion object : XdLegacyEntityType<ScriptUsageImpl, XdScriptUsage>() {

        /**
         * Wraps the legacy helper's result as a typed XdScript query, built anew on each access.
         */
        val allAttachedScripts: XdQuery<XdScript> get() = ScriptUsageImpl.getAllAttachedScripts().asQuery(XdScript)
    }

    var script by xdLink1(XdScript)

    val project by xdLink1(XdProject)

    var enabled by xdBooleanProp()

    val parameters by xdChildren0_N(XdScriptParameter::scriptUsage)
}

/**
 * Reads the enabled usages eagerly into a list, so callers get a snapshot taken at the moment of
 * access rather than a live query.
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
 * Flattens the projects of every rule without removing repeats, so a project with several enabled
 * usages from this package appears once per usage.
 */
val XdScriptPackage.projects: Iterable<XdProject>
    get() = rules.asIterable().flatMap { it.projects }
