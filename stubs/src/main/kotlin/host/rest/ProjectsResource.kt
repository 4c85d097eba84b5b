// Stand-in host's REST resource of projects (by short name or id), where the modules' plug-in
// resources are mounted: admin/projects/{id}/{plugin path}.
package host.rest

import jetbrains.charisma.customfields.persistence.findField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.plugin.PluginResource
import jetbrains.gap.resource.components.impl.GapResources
import jetbrains.gap.resource.components.impl.entity.RootEntitySequenceResource
import jetbrains.gap.resource.components.impl.entity.RootEntitySequenceResourceAdapter
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdProject
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.persistent.getLoggedInUserOrNull
import jetbrains.youtrack.api.workflow.WorkflowProvider
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

@Path("admin/projects")
class ProjectsResource {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun list(): List<Any?> = GapResources.visible(XdProject.all().entities().asSequence().map { XodusDatabase.wrap(Project::class.java, it) })

    @Path("{id}")
    fun project(@PathParam("id") id: String): ProjectResource = ProjectResource(find(id))

    /** Makes a project ({"shortName", "name"}); the workflow plug-ins then attach what a new project gets. */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun create(body: String): Any {
        val user = getLoggedInUserOrNull()?.toXd<XdUser>()
        if (user == null || !user.hasPermission(Permission.CREATE_PROJECT)) throw ForbiddenException("Access denied")
        val data = ObjectMapper().readTree(body)
        val shortName = data.path("shortName").asText().ifEmpty { throw BadRequestException("A short name is needed") }
        if (XdProject.findByShortName(shortName) != null) throw BadRequestException("Project $shortName exists")
        val project = XdProject.new {
            this.shortName = shortName
            name = data.path("name").asText(shortName)
            leader = user
        }
        ServiceLocator.getApplicationContext().getBeansOfType(WorkflowProvider::class.java).values.forEach { it.attachAutoAttachedWorkflows(project.entity) }
        return XodusDatabase.wrap(Project::class.java, project.entity)
    }

    companion object {
        fun find(id: String): Project {
            val entity = XdProject.findByShortNameOrId(id)?.entity ?: throw NotFoundException("No project $id")
            return XodusDatabase.wrap(Project::class.java, entity).also { GapResources.assertCanAccess(it) }
        }
    }
}

class ProjectResource(private val project: Project) {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(): Any = project

    /** The plug-in data of the project's field (e.g. customFields/State/workflow). */
    @GET
    @Path("customFields/{field}/{plugin}")
    @Produces(MediaType.APPLICATION_JSON)
    fun fieldPlugin(@PathParam("field") name: String, @PathParam("plugin") plugin: String): Any {
        val field = project.xdEntity.findField(name) ?: throw NotFoundException("No field $name")
        return XodusDatabase.wrap(ProjectCustomField::class.java, field.entity).getPlugin(plugin) ?: throw NotFoundException("No plug-in $plugin")
    }

    @Suppress("UNCHECKED_CAST")
    @Path("{plugin}")
    fun plugin(@PathParam("plugin") path: String): Any {
        val plugin = ServiceLocator.getApplicationContext().getBeansOfType(PluginResource::class.java).values
            .firstOrNull { it.path == path } as PluginResource<Project>? ?: return GapResources.subResource(project, path)
        return when (val resource = plugin(project)) {
            is RootEntitySequenceResource<*> -> RootEntitySequenceResourceAdapter(resource as RootEntitySequenceResource<Any>)
            else -> resource
        }
    }
}
