// Stand-in host's action dispatcher: GET action/{name} runs the action of that name (the
// ActionFactory bean whose action name it is) with the request's parameters and writes its answer
// into the HTTP response.
package host.rest

import jetbrains.mps.webr.runtime.templateComponent.ActionFactory
import jetbrains.springframework.configuration.runtime.ServiceLocator
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.core.Context

@Path("action")
class ActionsResource {
    @Context
    lateinit var request: HttpServletRequest

    @Context
    lateinit var response: HttpServletResponse

    @GET
    @Path("{name}")
    fun dispatch(@PathParam("name") name: String) {
        val factory = ServiceLocator.getApplicationContext().getBeansOfType(ActionFactory::class.java).values
            .firstOrNull { it.actionName == name } ?: throw NotFoundException("No action [$name]")
        val action = factory.createAction(request.getParameter("id"), request.getParameter("windowId"))
        action.enter(request.parameterMap).doAction(response)
        response.flushBuffer()
    }
}
