/*
 * Checks that a workflow rule can make an HTTP POST and use the answer. A local server records
 * what it receives and replies 200 with a fixed body. An on-change rule adds a header, a URL
 * parameter and a form field, posts, and writes the reply into the issue description. Creating the
 * issue is what fires the rule.
 */
package jetbrains.charisma.workflow

import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testsupport.Issues
import testsupport.Projects
import testsupport.Workflows.onChange
import java.net.InetSocketAddress

class ObsoleteWorkflowRestClientTest {
    @Test
    fun `a rule calls a local server and gets its status line and body`() {
        // Port 0 lets the system choose a free port, which the URL below reads back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var received = ""
        server.createContext("/echo") { exchange ->
            received = "${exchange.requestMethod} ${exchange.requestURI.query} ${exchange.requestHeaders.getFirst("X-Test")} " +
                exchange.requestBody.readBytes().decodeToString()
            val body = "pong".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/echo"
            Issues.attach("http-client", mapOf("call" to onChange("Call", action =
                "ctx.issue.addHttpHeader('X-Test', 'yes'); ctx.issue.addHttpRequestUrlParameter('q', '1'); " +
                "ctx.issue.addHttpFormField('f', 'v'); ctx.issue.description = ctx.issue.doHttpPost('$url', 'ignored');")),
                project = Projects.create("HTTP"))
            val issue = Issues.create("call", project = "HTTP").json
            // The description holds the status line, a newline, then the body.
            assertEquals("HTTP/1.1 200 OK\npong", issue["description"].asText().trim())
            // The recorded body is f=v, so the form field is what gets sent, and the second
            // argument given to doHttpPost does not reach the server.
            assertEquals("POST q=1 yes f=v", received)
        } finally {
            server.stop(0)
        }
    }
}
