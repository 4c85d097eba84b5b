// Stand-in for the host's scripts: the Kotlin class of "Workflow" entities (a script package);
// see README, "Stand-ins".
package jetbrains.youtrack.scripts.persistent

import com.jetbrains.teamsys.dnq.database.EntityModel
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.exodus.query.metadata.ModelMetaData
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.scripts.persistence.WorkflowImpl
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdStringProp
import webr.framework.controller.CentralManager
import java.io.File
import java.io.FileOutputStream

class XdScriptPackage(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdScriptPackage>("Workflow") {
        init {
            EntityModel.registerChildLink(entityType, "rules")
            EntityModel.registerChildLink(entityType, "model")
            ModelMetaData.getInstance().getOrCreate(entityType).apply {
                listOf("name", "title", "minimalApiVersion", "version").forEach { add(SimplePropertyMetaDataImpl(it, "String")) }
                listOf("autoAttach", "readOnly", "isMpsPackage", "allowAutoUpdate").forEach { add(SimplePropertyMetaDataImpl(it, "Boolean")) }
                add(SimplePropertyMetaDataImpl("updated", "Long"))
                add(SimplePropertyMetaDataImpl("originalScriptsCount", "Integer"))
                add(AssociationEndMetaData("rules", "Script", true))
                add(AssociationEndMetaData("updatedBy", "User", false))
            }
        }

        fun find(name: String): XdScriptPackage? = WorkflowImpl.find(name)?.let { XdScriptPackage(it) }
    }

    var name by xdStringProp()
    var title by xdStringProp()
    var autoAttach by xdBooleanProp()
    var readOnly by xdBooleanProp()
    var isMpsPackage by xdBooleanProp()

    /** Whether the shipped version may replace this package on start. */
    var allowAutoUpdate by xdBooleanProp()
    var updated by xdNullableLongProp()
    var updatedBy by xdLink0_1(XdUser)

    /** The build of the scripting API the package needs, e.g. "2017.2.1234" (null: any). */
    var minimalApiVersion by xdStringProp()

    /** How many rules the shipped version has. */
    var originalScriptsCount by xdIntProp()

    val rules: XdMutableQuery<XdScript> by xdChildren0_N(XdScript::workflow)

    val isPredefinedUnmodified: Boolean get() = WorkflowImpl().isPredefinedUnmodified(entity)

    /**
     * Whether the application's version (e.g. "2026.1") is at least the version part of the package's
     * minimal API version ("2026.1.1234": all but the last number). A newer build of the same version
     * is no reason not to load the package: the rule checker reports it in each project.
     */
    @get:JvmName("getCompatible")
    val isCompatible: Boolean get() = isCompatible()

    fun isCompatible(): Boolean {
        val required = minimalApiVersion?.substringBeforeLast(".", "")?.split(".")?.map { it.toIntOrNull() ?: return true } ?: return true
        val version = ServiceLocator.tryGetBean<CentralManager>("centralManager")
            ?.appicationVersion?.split(".")?.map { it.toIntOrNull() ?: return true } ?: return true
        for (i in required.indices) {
            val own = version.getOrElse(i) { 0 }
            if (own != required[i]) return own > required[i]
        }
        return true
    }

    /** Drops the required API version, so the package counts as compatible. */
    fun resetApiVersion() {
        minimalApiVersion = null
    }

    fun isAccessible(operation: Operation): Boolean = WorkflowImpl().isAccessible(operation, entity)

    fun zipToFile(file: File) {
        FileOutputStream(file).use { WorkflowImpl.writePackage(entity, it) }
    }

    fun toBase64String(): String = WorkflowImpl.toBase64String(entity)
}
