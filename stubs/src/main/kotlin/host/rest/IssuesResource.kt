// Stand-in host's REST resource of issues: create (POST issues), change (POST issues/{id}) and
// read (GET issues/{id}). Fields are given and shown by name, values by name (or login, or the
// plain value of a simple field). A write's flush runs the workflow; the answer holds the issue
// as the flush left it and the messages that rules sent.
package host.rest

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import host.web.RenderedAfterFlush
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.gap.resource.components.impl.GapResources
import jetbrains.gap.resource.json.GapJson
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.memberProperties
import jetbrains.charisma.customfields.complex.common.XdFieldBundle
import jetbrains.charisma.customfields.complex.user.XdUserBundle
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.findField
import jetbrains.charisma.customfields.persistence.fields as projectFields
import jetbrains.charisma.misc.Message
import jetbrains.charisma.persistent.getLoggedInUserOrNull
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.workflow.StateMachineProvider
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

@Path("issues")
@Produces(MediaType.APPLICATION_JSON)
class IssuesResource {
    private val json = ObjectMapper()

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    fun create(body: String): Any {
        val data = json.readTree(body)
        val project = XdProject.findByShortName(data.path("project").asText()) ?: throw NotFoundException("No project ${data.path("project").asText()}")
        val user = getLoggedInUserOrNull()?.toXd<XdUser>()
        if (user == null || !user.hasPermission(jetbrains.youtrack.core.security.Permission.CREATE_ISSUE, project)) throw ForbiddenException("Access denied")
        val issue = XdIssue.create(project, data.path("summary").textValue(), user)
        issue.description = data.path("description").textValue()
        data.get("fields")?.fields()?.forEach { (name, value) -> setField(issue, name, value) }
        return IssueAnswer(issue)
    }

    @POST
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    fun update(@PathParam("id") id: String, body: String): Any {
        val issue = find(id)
        if (!issue.isAccessible(Operation.UPDATE)) throw ForbiddenException("Access denied")
        val data = json.readTree(body)
        if (data.has("summary")) issue.summary = data.get("summary").textValue()
        if (data.has("description")) issue.description = data.get("description").textValue()
        data.get("fields")?.fields()?.forEach { (name, value) -> setField(issue, name, value) }
        return IssueAnswer(issue)
    }

    @GET
    @Path("{id}")
    fun get(@PathParam("id") id: String): Any = IssueAnswer(find(id))

    /** The issue's field as a resource (as the field's post-processors make it). */
    @Path("{id}/fields/{name}")
    fun field(@PathParam("id") id: String, @PathParam("name") name: String): IssueFieldResource {
        val issue = find(id)
        val field = issue.project.findField(name) ?: throw NotFoundException("No field $name")
        return IssueFieldResource(IssueCustomField.of(issue.entity, field.entity))
    }

    class IssueFieldResource(private val field: IssueCustomField) {
        @GET
        @Produces(MediaType.APPLICATION_JSON)
        fun get(): Any = field

        /** A value the body carries is written through the field's value property, then the field takes the rest. */
        @POST
        @Consumes(MediaType.APPLICATION_JSON)
        @Produces(MediaType.APPLICATION_JSON)
        @Suppress("UNCHECKED_CAST")
        fun update(body: String): Any {
            if (!field.canUpdate()) throw ForbiddenException("Access denied")
            val incoming = GapJson.parse(body, field.clazz)
            val value = field.clazz.kotlin.memberProperties.firstOrNull { it.name == "value" }
            if (value is KMutableProperty1<*, *> && incoming.incoming!!.containsKey("value")) {
                try {
                    (value as KMutableProperty1<Any, Any?>).set(field, incoming.incoming!!["value"])
                } catch (e: java.lang.reflect.InvocationTargetException) {
                    throw e.targetException
                } catch (e: IllegalArgumentException) {
                    throw BadRequestException("Not a value of ${field.name}")
                }
            }
            field.updateFrom(incoming)
            return field
        }

        @Path("{property}")
        fun subResource(@PathParam("property") name: String): Any = GapResources.subResource(field, name)
    }

    companion object {
        fun find(id: String): XdIssue {
            val issue = XdIssue.findById(id)?.takeUnless { it.deleted } ?: throw NotFoundException("No issue $id")
            if (!issue.isAccessible(Operation.READ)) throw ForbiddenException("Access denied")
            return issue
        }

        /** The value of the field that the text names: a bundle element, a user, or a simple value. */
        fun resolve(field: XdProjectCustomField, value: JsonNode): Any? {
            if (value.isNull) return null
            val prototype = field.prototype
            if (prototype.isSimple) return when (prototype.type.name) {
                "integer" -> value.asInt()
                "float" -> value.asDouble()
                "date", "date and time" -> value.asLong()
                else -> value.asText()
            }
            if (value.isArray) return value.map { resolve(field, it) }
            val name = value.asText()
            return when (val bundle = field.bundle) {
                is XdFieldBundle -> bundle.findElement(name)
                is XdUserBundle -> bundle.findUser(name) ?: XdUser.findUser(name)
                else -> null
            } ?: throw BadRequestException("${prototype.name} has no value $name")
        }

        /** A field that a state machine drives moves by its events; others take the value. */
        fun setField(issue: XdIssue, name: String, value: JsonNode) {
            val field = issue.project.findField(name) ?: throw BadRequestException("The project has no field $name")
            val resolved = resolve(field, value)
            val machines = ServiceLocator.getBean<StateMachineProvider>("stateMachineProvider")
            if (!issue.isNew && resolved is XdEntity && machines.hasStateMachine(issue.project.entity, field.prototype.entity)) {
                machines.setValueWithStateMachine(issue.entity, field.prototype.entity, listOf(resolved.entity))
            } else {
                issue.setFieldValue(field.prototype, resolved)
            }
        }

        fun present(value: Any?): Any? = when (value) {
            is XdField -> value.name
            is XdUser -> value.login
            is XdEntity -> value.entity.toIdString()
            is Entity -> present(value.toXd<XdEntity>())
            is List<*> -> value.map { present(it) }
            else -> value
        }
    }

    /** The issue with its fields, and the messages of the request's rules. */
    class IssueAnswer(private val issue: XdIssue) : RenderedAfterFlush {
        override fun render(): Any = linkedMapOf(
            "id" to issue.idReadable,
            "summary" to issue.summary,
            "description" to issue.description,
            "project" to issue.project.shortName,
            "reporter" to issue.reporter?.login,
            "resolved" to issue.resolved,
            "fields" to issue.project.projectFields.asSequence().associate { it.prototype.name to present(issue.getFieldValue(it.prototype)) },
            "messages" to Message.drain().map { it.text }
        )
    }
}
