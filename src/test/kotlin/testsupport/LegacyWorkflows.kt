package testsupport

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** Old (MPS) workflow packages: zips of rule scripts without package.json, sent to the /workflow resource. */
object LegacyWorkflows {
    const val MODEL = "var m = Packages.jetbrains.youtrack.workflow.model;\n"

    /** A package zip: one .js file per rule (name to script), no package.json. */
    fun zip(rules: Map<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for ((name, script) in rules) {
                zip.putNextEntry(ZipEntry("$name.js"))
                zip.write(script.toByteArray())
            }
        }
        return out.toByteArray()
    }

    /** POST workflow with the zip as the uploaded file "<name>.zip", attaching the new rules to the project if one is named. */
    fun upload(name: String, zip: ByteArray, project: String? = null, user: String = "admin"): Api.Answer {
        val boundary = "----legacy-boundary"
        val body = ByteArrayOutputStream()
        body.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name.zip\"\r\nContent-Type: application/zip\r\n\r\n".toByteArray())
        body.write(zip)
        body.write("\r\n--$boundary--\r\n".toByteArray())
        val query = project?.let { "?autoAttachNewRulesToProjectId=$it" } ?: ""
        return Api.call("POST", "workflow$query", user = user, contentType = "multipart/form-data; boundary=$boundary", bytes = body.toByteArray())
    }

    /** An on-change rule that sets the description of a new issue whose summary is the marker. */
    fun marker(rule: String, marker: String, description: String) = MODEL +
        "var rule = new m.StatelessRule('$rule', m.Event.BEFORE_FLUSH,\n" +
        "  function(ctx) { return ctx.getIssue().isNew() && ctx.getIssue().get('summary') == '$marker'; },\n" +
        "  function(ctx) { ctx.getIssue().set('description', '$description'); });\n"

    /** The files of a zip, by name. */
    fun unzip(bytes: ByteArray): Map<String, String> {
        val files = LinkedHashMap<String, String>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                files[entry.name] = String(zip.readBytes())
            }
        }
        return files
    }

    /** The workflow's entity id, from admin/workflows. */
    fun id(name: String): String = Api.get("admin/workflows/$name").json["id"].asText()
}
