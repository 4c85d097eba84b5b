// Stand-in for the host's data refactorings: a list of them that the host applies at start, in
// order, each only once; see README, "Stand-ins".
package jetbrains.charisma.refactoring

import jetbrains.exodus.database.TransientEntityStoreImpl
import jetbrains.youtrack.persistent.XdApplicationMetaData

abstract class RefactoringList {
    abstract val refactorings: List<Refactoring>

    /** Applies, each in a transaction of its own, the refactorings that are not yet marked applied. */
    fun applyNotApplied() {
        for (refactoring in refactorings) {
            TransientEntityStoreImpl.instance.transactional(isNew = true) {
                val app = XdApplicationMetaData.get()
                if (!app.isApplied(refactoring.name)) refactoring.apply(app.entity)
            }
        }
    }

}
