// Stand-in host's administration of a project's fields: detaching a field from the project, and
// deleting a value of a field's bundle once nothing uses it (the modules' BundleElementUsagesAnalyzer
// beans say what would); see README, "Start".
package host.rest

import jetbrains.charisma.customfields.complex.common.BundleElement
import jetbrains.charisma.customfields.complex.common.BundleElementUsage
import jetbrains.charisma.customfields.complex.common.BundleElementUsagesAnalyzer
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.detachField
import jetbrains.charisma.customfields.persistence.findField
import jetbrains.charisma.persistent.Project
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.gaprest.db.XodusDatabase
import javax.ws.rs.DELETE
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties

@Path("admin/projects/{id}/fields/{name}")
@Produces(MediaType.APPLICATION_JSON)
class FieldsAdminResource(@PathParam("id") private val projectId: String, @PathParam("name") private val name: String) {
    private val project: Project get() = ProjectsResource.find(projectId)

    private fun field(): XdProjectCustomField = project.xdEntity.findField(name) ?: throw NotFoundException("No field $name in $projectId")

    /** Detaches the field from the project (refused if the modules' listeners object). */
    @DELETE
    fun detach() {
        val project = project.also { it.assertUpdateAccess() }
        project.xdEntity.detachField(field())
    }

    /** What deleting the value of the field's bundle would break. */
    @GET
    @Path("values/{value}/usages")
    fun usages(@PathParam("value") value: String): List<Map<String, Any?>> = usagesOf(element(value)).map { render(it) }

    /** Deletes the value of the field's bundle; refused (400) with the usages while there are any. */
    @DELETE
    @Path("values/{value}")
    fun deleteValue(@PathParam("value") value: String): Response {
        val element = element(value)
        if (!element.canUpdate()) throw ForbiddenException("Access denied")
        val usages = usagesOf(element)
        if (usages.isNotEmpty()) {
            return Response.status(400).type(MediaType.APPLICATION_JSON_TYPE).entity(mapOf("error" to "in_use",
                "error_description" to "The value $value is in use", "usages" to usages.map { render(it) })).build()
        }
        element.delete()
        return Response.noContent().build()
    }

    private fun element(value: String): BundleElement {
        val field = field() as? XdBundleProjectCustomField ?: throw NotFoundException("Field $name has no values")
        val element = field.bundle.findElement(value) ?: throw NotFoundException("No value $value in $name")
        return XodusDatabase.wrap(BundleElement::class.java, element.entity)
    }

    private fun usagesOf(element: BundleElement): List<BundleElementUsage> =
        ServiceLocator.getApplicationContext().getBeansOfType(BundleElementUsagesAnalyzer::class.java).values.flatMap { it.getUsages(element) }

    /** A usage by its kind and its public properties; usages the user may not see give their kind only. */
    private fun render(usage: BundleElementUsage): Map<String, Any?> {
        val properties = if (usage.canAccess()) usage::class.memberProperties.filter { it.visibility == KVisibility.PUBLIC }
            .associate { it.name to it.getter.call(usage) } else emptyMap()
        return mapOf("\$type" to usage.javaClass.simpleName) + properties
    }
}
