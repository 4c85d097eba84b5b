// Stand-in for the host's REST resources of custom fields: field prototypes, project fields and
// their plugins; see README, "Stand-ins".
package jetbrains.charisma.persistence.customfields

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.customfields.complex.common.Bundle
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import kotlinx.dnq.toXd

/** A field prototype. */
open class CustomField : XdDatabaseEntity() {
    companion object {
        init {
            XodusDatabase.register(CustomField::class.java, XdCustomFieldPrototype.entityType)
        }
    }

    @get:JsonIgnore
    override val xdEntity: XdCustomFieldPrototype get() = entity.toXd()

    open var name: String? by string()
    open var localizedName: String? by string()

    /** The field type's name, e.g. "enum[1]". */
    open val fieldType: String? get() = if (isAttached) xdEntity.typeName else incoming?.get("fieldType") as? String
}

/** Data that a plugin adds to a project field. */
interface ProjectCustomFieldPlugin

/** Beans that add a plugin to each project field. */
interface ProjectCustomFieldPluginExtension {
    fun get(resource: ProjectCustomField): ProjectCustomFieldPlugin
}

/** A field attached to a project. */
open class ProjectCustomField : XdDatabaseEntity() {
    companion object {
        init {
            XodusDatabase.register(ProjectCustomField::class.java, XdProjectCustomField.entityType)
        }
    }

    @get:JsonIgnore
    override val xdEntity: XdProjectCustomField get() = entity.toXd()

    open val project: Project? by directed(Project::class)
    open val field: CustomField? by directed(CustomField::class).by("prototype")
    open val bundle: Bundle? by directed(Bundle::class)
    open var canBeEmpty: Boolean by boolean()
    open var emptyFieldText: String? by string()

    /**
     * The plugin of the extension bean of this name (the bean's getName()), e.g. "workflow", or null.
     */
    fun getPlugin(name: String): ProjectCustomFieldPlugin? {
        val extensions = ServiceLocator.getApplicationContext()?.getBeansOfType(ProjectCustomFieldPluginExtension::class.java)?.values
            ?: return null
        val extension = extensions.firstOrNull { ext ->
            try {
                ext.javaClass.getMethod("getName").invoke(ext) == name
            } catch (e: NoSuchMethodException) {
                false
            }
        } ?: return null
        return extension.get(this)
    }

    override fun canAccess(): Boolean = project?.canAccess() ?: true
    override fun canUpdate(): Boolean = project?.canUpdate() ?: false
}
