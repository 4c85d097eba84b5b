package testsupport

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import host.Host
import host.Settings
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64

/** The program, started once for all tests as its main does (on a free port), and calls to its API. */
object Api {
    val host: Host by lazy { Host(Settings(port = 0)).start() }
    private val client = HttpClient.newHttpClient()
    private val json = ObjectMapper()

    class Answer(val status: Int, val body: ByteArray, val contentType: String?) {
        val text: String get() = String(body)
        val json: JsonNode get() = Api.json.readTree(body)
    }

    fun call(method: String, path: String, body: String? = null, user: String = "admin",
             contentType: String = "application/json", accept: String = "application/json", bytes: ByteArray? = null): Answer {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:${host.port}/api/$path"))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$user:$user".toByteArray()))
            .header("Accept", accept)
            .method(method, when {
                bytes != null -> HttpRequest.BodyPublishers.ofByteArray(bytes)
                body != null -> HttpRequest.BodyPublishers.ofString(body)
                else -> HttpRequest.BodyPublishers.noBody()
            })
        if (body != null || bytes != null) request.header("Content-Type", contentType)
        val response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray())
        return Answer(response.statusCode(), response.body(), response.headers().firstValue("Content-Type").orElse(null))
    }

    fun get(path: String, user: String = "admin", accept: String = "application/json") = call("GET", path, user = user, accept = accept)
    fun post(path: String, body: String, user: String = "admin") = call("POST", path, body, user)
    fun delete(path: String, user: String = "admin") = call("DELETE", path, user = user)
}
