// Stand-in for the host's data refactorings written with the Kotlin data layer; see README,
// "Stand-ins".
package jetbrains.youtrack.refactoring

import jetbrains.charisma.refactoring.Refactoring
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdApplicationMetaData
import kotlinx.dnq.toXd

open class XdRefactoring : Refactoring() {
    private var meta: XdApplicationMetaData? = null

    override fun apply(app: Entity) {
        val xdMeta = app.toXd<XdApplicationMetaData>()
        meta = xdMeta
        try {
            apply(xdMeta)
        } finally {
            meta = null
        }
    }

    /** Migrates the data; calls markApplied() when done. */
    open fun apply(meta: XdApplicationMetaData) {
        markApplied()
    }

    /** Marks this refactoring applied in the application metadata. */
    fun markApplied() {
        (meta ?: XdApplicationMetaData.get()).markApplied(name)
    }
}
