// Stand-in host's HTTP layer: each API request is authenticated (HTTP Basic, the seeded users)
// and runs in one transaction with the request's per-thread state; a successful answer commits
// (ResponseFilter has already flushed it), a failed one is reverted.
package host.web

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.charisma.context.ContextProvider
import jetbrains.charisma.misc.Message
import jetbrains.charisma.persistent.GapContext
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder
import jetbrains.exodus.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.persistent.XdUser
import webr.framework.controller.BaseApplication
import java.util.Base64
import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

class RequestFilter : Filter {
    override fun doFilter(req: ServletRequest, res: ServletResponse, chain: FilterChain) {
        val request = req as HttpServletRequest
        val response = res as HttpServletResponse
        val store = TransientEntityStoreImpl.instance
        val user = store.transactional { authenticate(request) }
        if (user == null) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"workflow\"")
            response.sendError(401)
            return
        }
        val principals = ServiceLocator.getBean<PrincipalManager>("principalManager")
        principals.setPrincipal(user)
        BaseApplication.setRequest(request)
        ContextProvider.reset()
        GapContext.reset()
        IssueRequestDataHolder.begin()
        val session = store.beginSession()
        try {
            chain.doFilter(request, response)
            if (session.isOpened && response.status < 400) session.commit()
        } finally {
            if (session.isOpened) session.abort()
            IssueRequestDataHolder.end()
            Message.drain()
            BaseApplication.setRequest(null)
            principals.unsetPrincipal()
        }
    }

    /** The user whose login and password the Basic authorization header gives, or null. */
    private fun authenticate(request: HttpServletRequest): Entity? {
        val header = request.getHeader("Authorization")?.takeIf { it.startsWith("Basic ") } ?: return null
        val (login, password) = String(Base64.getDecoder().decode(header.substring(6))).split(':', limit = 2).let {
            it[0] to it.getOrElse(1) { "" }
        }
        val user = XdUser.findUser(login)?.takeUnless { it.banned }?.entity ?: return null
        return user.takeIf { it.getProperty("password") == PrimitiveAssociationSemantics.hash(password) }
    }
}
