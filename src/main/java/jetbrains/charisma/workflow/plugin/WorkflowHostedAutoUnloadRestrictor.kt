/*
 * Lets the hosted instance be unloaded automatically only when no attached workflow script has a
 * stateless on-schedule rule.
 */
package jetbrains.charisma.workflow.plugin

import jetbrains.youtrack.api.hosted.HostedAutoUnloadRestrictor
import jetbrains.youtrack.workflow.model.StatelessOnScheduleRule
import jetbrains.youtrack.workflow.persistence.XdScriptUsage
import jetbrains.youtrack.workflow.persistence.rule
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Service

@Service
class WorkflowHostedAutoUnloadRestrictor : HostedAutoUnloadRestrictor {
    /**
     * With no attached scripts, all is vacuously true, so unloading is allowed.
     */
    override fun canAutoUnload(): Boolean = XdScriptUsage.allAttachedScripts.asSequence().all {
        it.rule !is StatelessOnScheduleRule
    }
}
