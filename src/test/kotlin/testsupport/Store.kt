package testsupport

import jetbrains.exodus.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity

/** Direct access to the program's data and beans, for what a test sets up or looks at beside the API. */
object Store {
    fun <T> tx(block: () -> T): T = TransientEntityStoreImpl.instance.transactional(isNew = true) { block() }

    fun entity(id: String): Entity = TransientEntityStoreImpl.instance.persistentStore.getEntity(id)!!

    fun <T> bean(name: String): T = Api.host.context.getBean(name) as T
}
