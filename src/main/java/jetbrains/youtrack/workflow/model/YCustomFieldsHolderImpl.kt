/*
 * Keeps a per-project cache of workflow-domain custom field objects and the issue link types,
 * built once by init and then kept current by entity listeners. init registers the listeners,
 * then, under the write lock, loads the links and builds each project's array from its project
 * custom fields plus fields from the additional providers. Listener callbacks on project custom
 * fields, projects, field prototypes and link prototypes add, drop or rebuild entries. Every write
 * takes the one ReentrantLock, while readers go straight to the ConcurrentHashMap and the volatile
 * links field; destroy unregisters the same four listeners.
 */
package jetbrains.youtrack.workflow.model

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

import jetbrains.charisma.customfields.accessControl.AccessControlDomain
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.getFields
import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.main.addLocalListener
import jetbrains.charisma.main.removeLocalListener
import jetbrains.charisma.persistence.customfields.meta.YCustomField
import jetbrains.charisma.persistence.customfields.meta.YLinkType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.model.YCustomFieldsHolder
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper
import jetbrains.youtrack.scripts.ydata.CustomFieldsAccessControl
import jetbrains.youtrack.scripts.ydata.customFieldsAccessControl

import kotlin.concurrent.withLock

import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.util.hasChanges

import mu.KLoggable

import org.springframework.stereotype.Component

@Component("yCustomFieldsHolder")
@LocalScoped
class YCustomFieldsHolderImpl : XdEntityListener<XdProjectCustomField>, YCustomFieldsHolder {
    companion object : KLoggable {
        override val logger = logger()
    }

    /**
     * Keyed by project entity. Adding or removing fields stores a new array, but a prototype
     * rename writes into the existing array in place.
     */
    private val yCustomFields = ConcurrentHashMap<Entity, Array<YCustomField>> ()

    @Volatile
    var links: Array<YLinkType>? = null
        private set;


    private val projectListener = ProjectListener()
    private val prototypeListener = CustomFieldPrototypeListener()
    private val linkTypeListener = LinkTypeListener()
    private val writeLock = ReentrantLock()

    /**
     * Unions every project's array into one set, so fields that are equal across projects appear
     * once; with no projects cached the result is an empty array.
     */
    override fun get(): Array<YCustomField> {
        return yCustomFields.values.fold(emptySet<YCustomField>(), { acc, value -> acc union value.asIterable() }).toTypedArray()
    }

    override fun get(project: PersistentEntityWrapper): Array<YCustomField>? {
        val entity = project.entity
        // Only project entities are accepted. A project that has no cache entry yields null rather
        // than an empty array.
        if (entity.type != XdProject.entityType) {
            throw IllegalArgumentException("Wrapped entity has unexpected type: ${entity.type}, id: ${entity.id}")
        }
        return yCustomFields[entity]
    }


    /**
     * Listeners are registered before the scan. Callbacks from other threads that need writeLock
     * wait until the initial build below releases it.
     */
    fun init() {
        registerListeners()

        writeLock.withLock {
            initLinks()

            XdProject.all().asIterable()
                .forEach { project -> initForProject(project) }
        }
    }

    private fun initLinks() {
        // The lock is reentrant, so init can call this while already holding it.
        writeLock.withLock {
            links = customFieldsAccessControl.loadLinks().toTypedArray()
        }
    }

    private fun registerListeners() {
        XdProjectCustomField.addLocalListener(this)
        XdProject.addLocalListener(projectListener)
        XdCustomFieldPrototype.addLocalListener(prototypeListener)
        XdIssueLinkPrototype.addLocalListener(linkTypeListener)
    }

    private fun initForProject(project: XdProject) {
        val cfac = customFieldsAccessControl

        val cfs = project
            .getFields()
            .asIterable()
            .map { pcf ->
                cfac.createCustomField(pcf.prototype, null, null, AccessControlDomain.WORKFLOW)
            }

        // Each provider's extra fields are flattened into one list; the union with cfs drops equal
        // duplicates.
        val additionalFields = cfac.additionalFieldsProviders.map { provider ->
            provider.getAdditionalCustomFieldsNoBundles(project.entity)
        }.flatten()

        addFields(project, cfs union additionalFields)
    }

    override fun addedSync(added: XdProjectCustomField) {
        // Wraps the single new field and merges it through addFields, so a field that is already
        // present is not duplicated.
        addFields(added.project, listOf(customFieldsAccessControl.createCustomField(added.prototype, null, null, AccessControlDomain.WORKFLOW)))
    }

    override fun removedSync(removed: XdProjectCustomField) {
        writeLock.withLock {
            val project = removed.project
            // If the whole project is going away, there is nothing to trim; its entry is dropped
            // by ProjectListener.removedSync.
            if (project.isRemoved) {
                return
            }

            val existing = yCustomFields[project.entity] ?: return
            val name = removed.prototype.name

            // Matches on the prototype's entity id as a string. If nothing is filtered out, an
            // error is logged and the array is left unchanged.
            val replacement = existing
                .filter { it.id != removed.prototype.entityId.toString() }
                .toTypedArray()

            if (replacement.size == existing.size) {
                logger.error("Can not find Y-representation of ProjectCustomField '${name}' that's being removed")
                return
            }

            yCustomFields[project.entity] = replacement
        }
    }

    private fun addFields(project: XdProject, toBeAdded: Iterable<YCustomField>) {
        writeLock.withLock {
            val existing = (yCustomFields[project.entity] ?: emptyArray()).asIterable()
            // Union keeps the existing order and appends only new fields; for example, existing
            // [A, B] plus [B, C] gives [A, B, C].
            val replacement = (existing union toBeAdded).toTypedArray()
            yCustomFields[project.entity] = replacement
        }
    }

    fun destroy() {
        XdProjectCustomField.removeLocalListener(this)
        XdProject.removeLocalListener(projectListener)
        XdCustomFieldPrototype.removeLocalListener(prototypeListener)
        XdIssueLinkPrototype.removeLocalListener(linkTypeListener)
    }

    private inner class ProjectListener : XdEntityListener<XdProject> {
        override fun addedAsync(added: XdProject) {
            // A new project starts with only the provider fields; its own project custom fields
            // are merged in by addedSync when they are added.
            addFields(added, customFieldsAccessControl.additionalFieldsProviders.map { provider ->
                provider.getAdditionalCustomFieldsNoBundles(added.entity)
            }.flatten())
        }

        override fun removedSync(removed: XdProject) {
            writeLock.withLock {
                yCustomFields.remove(removed.entity)
            }
        }
    }

    private inner class CustomFieldPrototypeListener : XdEntityListener<XdCustomFieldPrototype> {
        override fun updatedSync(old: XdCustomFieldPrototype, current: XdCustomFieldPrototype) {
            // Only a change of name or localizedName triggers the rebuild; other prototype updates
            // leave the cache untouched.
            if (old.hasChanges(XdCustomFieldPrototype::name) || old.hasChanges(XdCustomFieldPrototype::localizedName)) {
                val cfac = customFieldsAccessControl
                writeLock.withLock {
                    yCustomFields.values.forEach { fields ->
                        replace(cfac, fields, old, current)
                    }
                }
            }
        }

        // Swaps the first field matching the old prototype's name in place, within the cached array
        private fun replace(accessControl: CustomFieldsAccessControl, fields: Array<YCustomField>, old: XdCustomFieldPrototype, current: XdCustomFieldPrototype) {
            // Matching is by the old name, not the id. Only the first hit in each project's array
            // is swapped, so the array length never changes.
            val existingIndex = (0..fields.size - 1).find { fields[it].name == old.name }
            if (existingIndex != null) {
                fields[existingIndex] = accessControl.createCustomField(current, null, null, AccessControlDomain.WORKFLOW)
            }
        }
    }

    inner class LinkTypeListener : XdEntityListener<XdIssueLinkPrototype> {
        /**
         * Any add, update or remove of a link prototype reloads the whole links array from
         * customFieldsAccessControl.
         */
        override fun addedSync(added: XdIssueLinkPrototype) {
            initLinks()
        }
        override fun updatedSync(old: XdIssueLinkPrototype, current: XdIssueLinkPrototype) {
            initLinks()
        }
        override fun removedSync(removed: XdIssueLinkPrototype) {
            initLinks()
        }
    }
}
