// Stand-in for the host's REST resources of bundles and their values; see README, "Stand-ins".
package jetbrains.charisma.customfields.complex.common

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdStateField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

open class Bundle : XdDatabaseEntity() {
    companion object {
        init {
            XodusDatabase.register(Bundle::class.java, XdBundle.entityType)
        }
    }

    @get:JsonIgnore
    override val xdEntity: XdBundle get() = entity.toXd()

    open var name: String? by string()

    /** The project fields that take their values from this bundle. */
    @get:JsonIgnore
    val usagesInProjectFields: List<ProjectCustomField>
        get() = xdEntity.usagesInProjectFields.map { XodusDatabase.wrap(ProjectCustomField::class.java, it.entity) }

    /** The values of a field bundle, by ordinal; none for a users bundle. */
    open val values: List<BundleElement>
        get() = (xdEntity as? XdFieldBundle)?.values.orEmpty().map { XodusDatabase.wrap(BundleElement::class.java, it.entity) }

    override fun canUpdate(): Boolean = loggedInUserOrNull?.let { xdEntity.isAccessible(Operation.UPDATE, it.toXd<XdUser>()) } ?: false
}

/** A value of a field bundle. */
open class BundleElement : XdDatabaseEntity() {
    companion object {
        init {
            XodusDatabase.register(BundleElement::class.java, XdField.entityType)
        }
    }

    @get:JsonIgnore
    override val xdEntity: XdField get() = entity.toXd()

    open var name: String? by string()
    open var description: String? by string()
    open val ordinal: Int get() = if (isAttached) xdEntity.ordinal else (incoming?.get("ordinal") as? Number)?.toInt() ?: 0
    open val isResolved: Boolean get() = isAttached && (xdEntity as? XdStateField)?.isResolved == true
    open val bundle: Bundle? by directed(Bundle::class)

    /** Deletes the value (it leaves its bundle and the issues that had it). */
    open fun delete() {
        entity.delete()
    }

    override fun canUpdate(): Boolean = bundle?.canUpdate() ?: false
}
