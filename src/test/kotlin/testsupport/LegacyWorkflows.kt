package testsupport

/** Old (MPS) workflow packages: zips of rule scripts without package.json, sent to the /workflow resource. */
object LegacyWorkflows {
    const val MODEL = "var m = Packages.jetbrains.youtrack.workflow.model;\n"

    /** A package zip: one .js file per rule (name to script), no package.json. */
    fun zip(rules: Map<String, String>): ByteArray = Workflows.zipOf(rules.mapKeys { "${it.key}.js" })

    /** POST workflow with the zip as the uploaded file "<name>.zip", attaching the new rules to the project if one is named. */
    fun upload(name: String, zip: ByteArray, project: String? = null, user: String = "admin"): Api.Answer =
        Workflows.upload("workflow" + (project?.let { "?autoAttachNewRulesToProjectId=$it" } ?: ""), "$name.zip", zip, user)

    /** An on-change rule that sets the description of a new issue whose summary is the marker. */
    fun marker(rule: String, marker: String, description: String) = MODEL +
        "var rule = new m.StatelessRule('$rule', m.Event.BEFORE_FLUSH,\n" +
        "  function(ctx) { return ctx.getIssue().isNew() && ctx.getIssue().get('summary') == '$marker'; },\n" +
        "  function(ctx) { ctx.getIssue().set('description', '$description'); });\n"

    /** The workflow's entity id, from admin/workflows. */
    fun id(name: String): String = Api.get("admin/workflows/$name").json["id"].asText()
}
