// Stand-in for the host's entity listeners: typed listeners on the one store; see README, "Stand-ins".
package jetbrains.charisma.main

import jetbrains.exodus.database.TransientEntityStoreImpl
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.listener.removeListener

/** Registers the listener for the entities of this type; the store's flush calls it. */
fun <T : XdEntity> XdEntityType<T>.addLocalListener(listener: XdEntityListener<T>) {
    addListener(TransientEntityStoreImpl.instance, listener)
}

fun <T : XdEntity> XdEntityType<T>.removeLocalListener(listener: XdEntityListener<T>) {
    removeListener(TransientEntityStoreImpl.instance, listener)
}
