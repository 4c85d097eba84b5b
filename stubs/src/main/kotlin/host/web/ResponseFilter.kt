// Stand-in host's HTTP layer: ends the work of a request inside its transaction. A successful
// answer flushes the transaction (running the workflow), a failed one reverts it; an exception of
// the flush becomes the answer its exception mapper gives. Resource entities are then rendered to
// JSON while the transaction is still open.
package host.web

import jetbrains.exodus.database.TransientEntityStoreImpl
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.json.GapJson
import mu.KLogging
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider
import javax.ws.rs.ext.Providers

/** An answer whose JSON is made only after the flush (to include what the flush produced). */
interface RenderedAfterFlush {
    fun render(): Any?
}

@Provider
class ResponseFilter : ContainerResponseFilter {
    companion object : KLogging()

    @Context
    lateinit var providers: Providers

    override fun filter(request: ContainerRequestContext, response: ContainerResponseContext) {
        val session = TransientEntityStoreImpl.instance.threadSession
        if (session != null) {
            if (response.status >= 400) {
                session.revert()
            } else {
                try {
                    session.flush()
                } catch (e: Throwable) {
                    session.revert()
                    answerWith(response, e)
                }
            }
        }
        var entity = response.entity
        if (entity is RenderedAfterFlush) entity = entity.render()
        if (entity is Entity || entity is Iterable<*> || entity is Sequence<*> || entity is Map<*, *>) {
            response.setEntity(GapJson.render(entity), response.entityAnnotations, MediaType.APPLICATION_JSON_TYPE)
        } else if (entity !== response.entity) {
            response.setEntity(entity, response.entityAnnotations, MediaType.APPLICATION_JSON_TYPE)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun answerWith(response: ContainerResponseContext, e: Throwable) {
        val mapper = providers.getExceptionMapper(e.javaClass) as ExceptionMapper<Throwable>?
        val answer = mapper?.toResponse(e) ?: ErrorMappers.error(500, "server_error", e.message ?: e.javaClass.name).also { logger.error(e) { "Flush failed" } }
        response.status = answer.status
        response.headers.clear()
        answer.headers.forEach { (k, v) -> response.headers[k] = v }
        response.setEntity(answer.entity, response.entityAnnotations, answer.mediaType ?: MediaType.APPLICATION_JSON_TYPE)
    }
}
