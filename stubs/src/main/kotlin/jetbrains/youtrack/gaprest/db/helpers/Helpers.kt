// Stand-in for the host's REST layer: delegates for the links of database resource entities.
package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.exodus.query.QueryEngine
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.HasResourceFactory
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.youtrack.gaprest.db.ChildDatabaseEntities
import jetbrains.youtrack.gaprest.db.DatabaseEntities
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

private fun stored(entity: Entity): XdDatabaseEntity? = (entity as? XdDatabaseEntity)?.takeIf { it.isAttached }

/** A to-one link, stored under the property's name or the one given by by(). */
class DirectedDelegate<S, T : Any>(private val type: KClass<T>) : PropertyDelegate<S, T>() {
    private var linkName: String? = null

    fun by(name: String): DirectedDelegate<S, T> = also { linkName = name }

    override fun read(entity: Entity, name: String): Any? {
        val owner = stored(entity) ?: return entity.readValue(name)
        return owner.entity.getLink(linkName ?: name)?.let { XodusDatabase.wrap(type.java, it) }
    }

    override fun write(entity: Entity, name: String, value: Any?) {
        val owner = stored(entity) ?: return entity.writeValue(name, value)
        owner.entity.setLink(linkName ?: name, (value as XdDatabaseEntity?)?.find()?.entity)
    }
}

fun <T : Any> directed(type: KClass<T>): DirectedDelegate<Any, T> = DirectedDelegate(type)

/** Metadata of a child collection: the link from each child back to its parent. */
class ChildMetaData<P, V>(name: String, val oppositeField: String) : MetaData<P, V>(name)

/** The children of a database entity; its sub-resource comes from the factory given by resource(). */
class ChildManyDelegate<P, C : Any>(private val type: KClass<C>, private val opposite: KProperty1<C, *>) :
    PropertyDelegate<P, Collection<C>>(), HasResourceFactory {
    override var resourceFactory: Any? = null
    // Only the opposite field is read from this metadata (see XodusChildEntitySequenceResource), not its name.
    override val metaData: MetaData<*, *> get() = ChildMetaData<P, Collection<C>>("", opposite.name)

    fun resource(factory: Any): ChildManyDelegate<P, C> = also { resourceFactory = factory }

    override fun read(entity: Entity, name: String): Any? {
        val owner = stored(entity) ?: return entity.readValue(name)
        return owner.entity.getLinks(name).map { XodusDatabase.wrap(type.java, it) }
    }
}

fun <P, C : Any> child_many(type: KClass<C>, opposite: KProperty1<C, P?>): ChildManyDelegate<P, C> = ChildManyDelegate(type, opposite)

/** A collection of database entities made by the given factory; filter decides which are shown. */
class CollectionDelegate<S, T : DatabaseEntity>(private val make: (S, String) -> DatabaseEntities<T>) : PropertyDelegate<S, Collection<T>>() {
    private var filter: ((S, Any?) -> Boolean)? = null

    fun filter(predicate: (S, Any?) -> Boolean): CollectionDelegate<S, T> = also { filter = predicate }

    @Suppress("UNCHECKED_CAST")
    override fun read(entity: Entity, name: String): Any? {
        if (stored(entity) == null) return entity.readValue(name)
        val all = make(entity as S, name)
        val shown = filter ?: return all
        return all.filter { shown(entity, it) }
    }

    /** Makes the stored collection hold exactly the given elements. */
    @Suppress("UNCHECKED_CAST")
    override fun write(entity: Entity, name: String, value: Any?) {
        if (stored(entity) == null) return entity.writeValue(name, value)
        val current = make(entity as S, name)
        val wanted = (value as Collection<T>?).orEmpty()
        val wantedEntities = wanted.map { (it as XdDatabaseEntity).entity }
        current.toList().filter { (it as XdDatabaseEntity).entity !in wantedEntities }.forEach { current.remove(it) }
        val present = current.map { (it as XdDatabaseEntity).entity }
        wanted.filter { (it as XdDatabaseEntity).entity !in present }.forEach { current.add(it) }
    }
}

fun <S, T : DatabaseEntity> directed_collection(type: KClass<T>, factory: (S, String, KClass<out T>) -> DatabaseEntities<T>): CollectionDelegate<S, T> =
    CollectionDelegate { source, name -> factory(source, name, type) }

fun <S, T : DatabaseEntity> child_collection(type: KClass<T>, oppositeField: String,
                                           factory: (S, String, String?, KClass<out T>) -> ChildDatabaseEntities<S, T>): CollectionDelegate<S, T> =
    CollectionDelegate { source, name -> factory(source, name, oppositeField, type) }

/** The parent of a child database entity, through the child's link of the property's name. */
class ParentDelegate<C, P : Any>(private val type: Class<P>) : PropertyDelegate<C, P>() {
    override fun read(entity: Entity, name: String): Any? {
        val owner = stored(entity) ?: return entity.readValue(name)
        return owner.entity.getLink(name)?.let { XodusDatabase.wrap(type, it) }
    }
}

inline fun <reified P : Any> parent_many(children: KProperty1<P, Collection<*>>): ParentDelegate<Any, P> = ParentDelegate(P::class.java)

fun <P : Any> parent_many_wrapper(type: Class<P>, children: KProperty1<P, Collection<*>>): PropertyDelegate<Any, P> = ParentDelegate(type)

fun getQueryEngine(entity: DatabaseEntity): QueryEngine = QueryEngine.getInstance()
