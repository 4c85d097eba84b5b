/*
 * Exposes the projects that use a workflow as a database-backed collection. Iteration comes from
 * the workflow's project usages, while add, remove and clear attach or detach projects through
 * WorkflowMethods after an update-access check on each project.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.QueryEngine
import jetbrains.youtrack.gaprest.db.DatabaseEntities
import jetbrains.youtrack.gaprest.db.helpers.getQueryEngine
import jetbrains.youtrack.workflow.persistent.WorkflowMethods

import kotlin.reflect.KClass

open class WorkflowProjects(val source: Workflow, val name: String, override val entityType: KClass<out Project>) : DatabaseEntities<Project> {
    override val queryEngine: QueryEngine = getQueryEngine(source)
    override val iterable: Iterable<Entity> = WorkflowMethods.getProjectUsages(source.entity)

    override fun add(element: Project): Boolean {
        element.assertUpdateAccess()
        WorkflowMethods.attach(source.entity, element.entity)
        return true
    }

    override fun remove(element: Project): Boolean {
        element.assertUpdateAccess()
        WorkflowMethods.detach(source.entity, element.entity)
        return true
    }

    override fun clear() {
        // Each project is checked just before its own detach, so if a check throws partway,
        // projects handled earlier stay detached.
        for (project in this) {
            project.assertUpdateAccess()
            WorkflowMethods.detach(source.entity, project.entity)
        }
    }

}
