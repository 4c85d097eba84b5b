/*
 * Resolves a workflow's status sub-resource against a fixed table of three statuses taken from
 * Workflow, matching the requested value by id and returning the table's own instance.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.link.ChildLink
import jetbrains.gap.resource.metadata.MetaData

import kotlin.reflect.KMutableProperty1

object StatusResourceFactory : ResourceFactory<Workflow, Status> {
    val statuses: Map<String, Status> = mapOf(
            Workflow.ALLOW_UPDATE.entry(),
            Workflow.DENY_UPDATE.entry(),
            Workflow.UPDATE.entry()
    )

    override fun getSubResourceForEntity(parent: Workflow, property: KMutableProperty1<Workflow, Status>, meta: MetaData<Workflow, Status>): Any {
        return object : ChildLink<Workflow, Status>(parent, property, meta) {
            /**
             * Returns null when the id is not one of the three known statuses.
             */
            override fun doFind(value: Status): Status? {
                return statuses[value.id]
            }
        }
    }
}
