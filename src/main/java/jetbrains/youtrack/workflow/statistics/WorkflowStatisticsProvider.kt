/*
 * Gathers workflow usage counts for statistics reporting, running one transaction on the transient
 * store each time intParams is read, so the counts are never cached.
 */
package jetbrains.youtrack.workflow.statistics

import jetbrains.charisma.statistics.StatisticsCommonParamsProvider
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.workflow.persistence.XdScriptUsage
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.size
import org.springframework.stereotype.Service

@Service
class WorkflowStatisticsProvider : StatisticsCommonParamsProvider {

    override val intParams: Map<String, Int>
        get() = DnqUtils.getTransientStore().transactional {
            // Distinct scripts that have at least one enabled usage, so a script used in several
            // places counts once.
            val attachedScripts = XdScriptUsage.filter { it.enabled.eq(true) }.mapDistinct(XdScriptUsage::script)
            // Packages owning those scripts, so a package counts as attached if any one of its
            // scripts is enabled somewhere.
            val attachedScriptPackages = attachedScripts.mapDistinct(XdScript::workflow)

            mapOf(
                "ytsa-AttachedScripts" to attachedScripts.size(),
                "ytsa-JSAttachedScriptPackages" to attachedScriptPackages.filter { it.isMpsPackage.ne(true) }.size(),
                "ytsa-MPSAttachedScriptPackages" to attachedScriptPackages.filter { it.isMpsPackage.eq(true) }.size(),
                "ytsa-AutoAttachedScriptPackages" to XdScriptPackage.filter { it.autoAttach.eq(true) }.size(),
                "ytsa-SuppliedAttachedScriptPackages" to attachedScriptPackages.filter { it.name.startsWith("@jetbrains") }.size()
            )
        }
}
