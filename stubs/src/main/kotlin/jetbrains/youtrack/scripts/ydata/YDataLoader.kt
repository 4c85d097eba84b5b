// Stand-in for the host's script data: what workflow editors load of the instance (bean
// "yDataLoader"): the types, projects with their fields and link types, bundles and groups
// (YProjects), and the JS stubs of the scripting API made from the published (@ApiMethod)
// functions; see README, "Stand-ins".
package jetbrains.youtrack.scripts.ydata

import jetbrains.charisma.customfields.accessControl.AccessControlDomain
import jetbrains.charisma.customfields.complex.common.XdBundle
import jetbrains.charisma.customfields.complex.common.XdFieldBundle
import jetbrains.charisma.customfields.complex.user.XdUserBundle
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.persistence.customfields.meta.YBundle
import jetbrains.charisma.persistence.customfields.meta.YClazz
import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType
import jetbrains.charisma.persistence.customfields.meta.YProject
import jetbrains.charisma.persistence.customfields.meta.YProjects
import jetbrains.charisma.persistence.customfields.meta.YType
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.scripts.sandbox.ScriptModules
import jetbrains.youtrack.scripts.sandbox.ScriptingApi
import kotlinx.dnq.query.asSequence
import org.springframework.beans.factory.annotation.Autowired

open class YDataLoader {
    @Autowired
    lateinit var customFieldsAccessControl: CustomFieldsAccessControl

    /** The data of one project (by short name or id), or of all projects for null. */
    fun getYProjects(projectId: String?): YProjects {
        val projects = if (projectId.isNullOrEmpty()) XdProject.all().asSequence().toList()
        else listOfNotNull(XdProject.findByShortNameOrId(projectId))
        val links = customFieldsAccessControl.loadLinks().toList()
        val yProjects = projects.map { project ->
            val fields = project.fields.asSequence().map {
                customFieldsAccessControl.createCustomField(it.prototype, project, it, AccessControlDomain.WORKFLOW)
            }.toList() + customFieldsAccessControl.additionalFieldsProviders.flatMap { it.getAdditionalCustomFieldsNoBundles(project.entity) }
            YProject(project.name, fields.distinct(), links)
        }
        val defaults = YProject("", XdCustomFieldPrototype.all().asSequence().map {
            customFieldsAccessControl.createCustomField(it, null, null, AccessControlDomain.WORKFLOW)
        }.toList(), links)
        val types = LinkedHashMap<String, YType>()
        YPrimitiveType.all().forEach { types[it.name] = it }
        (yProjects.flatMap { it.fields } + defaults.fields).mapNotNull { it.type }.filterIsInstance<YClazz>()
            .forEach { types.putIfAbsent(it.name, it) }
        val bundles = XdBundle.all().asSequence().map { bundle ->
            when (bundle) {
                is XdFieldBundle -> YBundle(bundle.name, bundle.elementType.entityType, bundle.values.map { it.name })
                is XdUserBundle -> YBundle(bundle.name, "User", bundle.users.map { it.login })
                else -> YBundle(bundle.name, bundle.entity.type, emptyList())
            }
        }.toList()
        val groups = XdUserGroup.all().asSequence().map { it.name }.toList()
        return YProjects(bundles, types.values.toList(), yProjects, defaults, groups)
    }

    /** A JS module declaring the published members of each script object of the entities module, with their docs. */
    fun getWorkflowJsStubs(): String {
        val sb = StringBuilder("// Stubs of ").append(ScriptModules.ENTITIES).append("\n")
        for (objectName in ScriptingApi.objectNames()) {
            sb.append("\nvar ").append(objectName).append(" = {};\nexports.").append(objectName).append(" = ").append(objectName).append(";\n")
            for (member in ScriptingApi.staticMembers(objectName).filter { !it.isJsIgnored }.sortedBy { it.name }) {
                sb.append("/**\n")
                member.doc?.lines()?.forEach { sb.append(" * ").append(it).append("\n") }
                member.docReturns?.let { sb.append(" * @returns ").append(it).append("\n") }
                sb.append(" */\n")
                if (member.isGetter) {
                    sb.append(objectName).append(".").append(member.name).append(" = null;\n")
                } else {
                    sb.append(objectName).append(".").append(member.name).append(" = function(")
                        .append(member.parameterNames.joinToString(", ")).append(") {};\n")
                }
            }
        }
        return sb.toString()
    }
}
