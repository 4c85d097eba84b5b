/*
 * Attaches every script package marked for auto-attachment to a given project. The work runs
 * through WorkflowProvider, registered as a Spring service.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.WorkflowProvider
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.workflow.persistence.attach

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.toXd

import org.springframework.stereotype.Service

@Service
class WorkflowProviderImpl : WorkflowProvider {
    override fun attachAutoAttachedWorkflows(project: Entity) {
        // The project entity is converted to XdProject once for each matching package. If no
        // package has autoAttach set, the sequence is empty and nothing is attached.
        XdScriptPackage.filter { it.autoAttach eq true }.asSequence().forEach { it.attach(project.toXd<XdProject>()) }
    }
}
