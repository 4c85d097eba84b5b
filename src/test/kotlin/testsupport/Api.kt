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

/** Workflow packages and rule scripts for tests. */
object Workflows {
    const val ENTITIES = "var entities = require('@jetbrains/youtrack-scripting-api/entities');\n"

    /** A zip of the files (name to text), in their order. */
    fun zipOf(files: Map<String, String>): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        java.util.zip.ZipOutputStream(out).use { zip ->
            for ((name, text) in files) {
                zip.putNextEntry(java.util.zip.ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
        return out.toByteArray()
    }

    /** The files of a zip, by name. */
    fun unzip(bytes: ByteArray): Map<String, String> {
        val files = LinkedHashMap<String, String>()
        java.util.zip.ZipInputStream(java.io.ByteArrayInputStream(bytes)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                files[entry.name] = String(zip.readBytes())
            }
        }
        return files
    }

    /** A package zip: package.json (with more fields if given) and one .js file per rule (name to script). */
    fun zip(title: String, rules: Map<String, String>, packageJson: String = ""): ByteArray =
        zipOf(mapOf("package.json" to """{"title": "$title", "version": "1.0.0"$packageJson}""") + rules.mapKeys { "${it.key}.js" })

    /** Uploads a zip as the upload resources take it: the multipart part "file", whose file name gives the workflow name. */
    fun upload(path: String, fileName: String?, zip: ByteArray?, user: String = "admin"): Api.Answer {
        val boundary = "----test-boundary"
        val body = java.io.ByteArrayOutputStream()
        if (zip != null) {
            val disposition = "form-data; name=\"file\"" + (fileName?.let { "; filename=\"$it\"" } ?: "")
            body.write("--$boundary\r\nContent-Disposition: $disposition\r\nContent-Type: application/zip\r\n\r\n".toByteArray())
            body.write(zip)
            body.write("\r\n".toByteArray())
        }
        body.write("--$boundary--\r\n".toByteArray())
        return Api.call("POST", path, user = user, contentType = "multipart/form-data; boundary=$boundary", bytes = body.toByteArray())
    }

    fun import(fileName: String?, zip: ByteArray?, user: String = "admin"): Api.Answer = upload("admin/workflows/import", fileName, zip, user)

    /** Imports a workflow of the rules and answers its id. */
    fun create(name: String, rules: Map<String, String>): String {
        val answer = import("$name.zip", zip(name, rules))
        check(answer.status == 200) { answer.text }
        return answer.json["id"].asText()
    }

    fun onChange(title: String, action: String = "", guard: String = "true", requirements: String = "{}") =
        ENTITIES + "exports.rule = entities.Issue.onChange({title: '$title', guard: function(ctx) { return $guard; }, " +
            "action: function(ctx) { $action }, requirements: $requirements});\n"

    /** A JSON body with the string fields given. */
    fun body(vararg fields: Pair<String, Any?>): String = com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(mapOf(*fields))
}

/** Issues through the host's issue resource. */
object Issues {
    fun create(summary: String, fields: Map<String, Any?> = emptyMap(), project: String = "DEMO", user: String = "admin") =
        Api.call("POST", "issues", Workflows.body("project" to project, "summary" to summary, "fields" to fields), user)

    fun update(id: String, fields: Map<String, Any?>, summary: String? = null) =
        Api.post("issues/$id", Workflows.body(*listOfNotNull("fields" to fields, summary?.let { "summary" to it }).toTypedArray()))

    /** Applies the command to the issues. */
    fun command(query: String, vararg ids: String) =
        Api.post("commands", """{"query": "$query", "issues": [${ids.joinToString { "\"$it\"" }}]}""")

    /** Attaches a new workflow of the rules to the project and answers its id. */
    fun attach(name: String, rules: Map<String, String>, project: String = "DEMO"): String {
        val id = Workflows.create(name, rules)
        check(Api.post("admin/projects/$project/workflows", """{"workflow": {"id": "$id"}}""").status == 200)
        return id
    }
}

/** Projects made for a test class, so its rules meet no other test's issues. */
object Projects {
    /** Starts the program first, when no call has yet: its seed holds the fields' prototypes. */
    fun create(shortName: String, vararg fields: String): String {
        Api.host
        jetbrains.exodus.database.TransientEntityStoreImpl.instance.transactional(isNew = true) {
            val project = jetbrains.youtrack.persistent.XdProject.new { this.shortName = shortName; name = "Project $shortName" }
            for (field in fields) {
                jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype.findPrototype(field)!!.findOrCreateProjectCustomField(project)
            }
        }
        return shortName
    }
}
