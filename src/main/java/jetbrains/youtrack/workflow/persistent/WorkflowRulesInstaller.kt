/*
 * Once the application reports that unique indexes are initialized, goes over every script in a
 * single transaction and copies the title of its loaded rule onto the script where the two differ.
 * Scripts that yield no rule keep their title.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.charisma.main.SingleElementApplicationStateListener
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.scripts.persistent.XdScript
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Service

@Service
class WorkflowRulesInstaller : SingleElementApplicationStateListener(ApplicationState.UNIQUE_INDEXES_INITIALIZED) {

    override fun changed() {
        DnqUtils.getTransientStore().transactional {
            XdScript.all().asSequence().forEach {
                val rule = WorkflowRuleMethods.getRule(it.entity)
                if (rule != null) {
                    if (rule.title != it.title) {
                        it.title = rule.title
                    }
                }
            }
        }
    }
}
