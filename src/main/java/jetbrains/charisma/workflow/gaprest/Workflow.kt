/*
 * Exposes a workflow script package as a REST resource, mapping each property through metadata
 * delegates onto the underlying XdScriptPackage. Reads come from the delegates or straight from
 * xdEntity. Writes go through updateFrom, which validates a changed name, applies restoreStatus,
 * autoAttach and title, optionally resets the API version, and applies base64Content last. Access
 * combines per-operation checks on xdEntity with a ban on the import scripts. The companion holds
 * the restore statuses and the delegate that decides whether restore is offered.
 */
package jetbrains.charisma.workflow.gaprest

import javax.ws.rs.BadRequestException

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.long
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.simple
import jetbrains.gap.resource.metadata.string
import jetbrains.gap.resource.metadata.string_required
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.child_many
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_collection
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.scripts.persistence.WorkflowImpl
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.workflow.persistent.WorkflowMethods
import kotlinx.dnq.toXd

import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

open class Workflow : XdDatabaseEntity(), Secured {

  companion object {

    fun assertNameForUserWorkflow(name: String) {
      if (name.startsWith("@jetbrains/")) {
        throw BadRequestException("User's workflow name can't start with [@jetbrains/]")
      }
    }

    /**
     * Matches only these three exact names, so a name such as "v1/import2" is not treated as an
     * import script.
     */
    fun String.isImportScript(): Boolean {
      return this == "v1/import" || this == "jetbrains/youtrack/imports/jira" || this == "@jetbrains/youtrack-scripting-api-import"
    }

    /**
     * The getter only ever reports ALLOW_UPDATE or DENY_UPDATE, while a client writes UPDATE to
     * request a restore.
     */
    val ALLOW_UPDATE = Status("allow")
    val DENY_UPDATE = Status("deny")
    val UPDATE = Status("update")

    // Restore is offered only for predefined workflows that are eligible for auto-update
    val statusDelegate = object : LinkDelegate<Workflow, Status>(
        linkMetaData = LinkMetaData("restoreStatus", StatusResourceFactory)
    ) {

      // Offers restore only when auto-update is switched off for this workflow and the loader
      // judges the package eligible.
      override fun getValue(thisRef: Workflow, property: KProperty<*>): Status? =
          if (!thisRef.allowAutoUpdate && predefinedWorkflowsLoader.isLegibleForAutoUpdate(thisRef.xdEntity)) ALLOW_UPDATE else DENY_UPDATE

      override fun setValue(thisRef: Workflow, property: KProperty<*>, value: Status?) {
        // UPDATE triggers a restore only while the getter reports something other than
        // DENY_UPDATE, and every other written value is silently ignored.
        if (value == UPDATE && getValue(thisRef, property) != DENY_UPDATE) {
          predefinedWorkflowsLoader.restore(thisRef.xdEntity, thisRef.name)
        }
      }
    }
  }

  /**
   * Converts the raw entity again on each access rather than caching it.
   */
  override val xdEntity: XdScriptPackage get() = entity.toXd()

  private val nameDelegate = string_required()
  var name: String by nameDelegate

  private val titleDelegate = string()
  var title: String? by titleDelegate

  private val autoAttachDelegate = boolean()
  var autoAttach: Boolean by autoAttachDelegate

  private val readOnlyDelegate = boolean()
  var readOnly: Boolean by readOnlyDelegate

  private val updatedDelegate = long()
  var updated: Long by updatedDelegate

  private val minimalApiVersionDelegate = string()
  open val minimalApiVersion by minimalApiVersionDelegate

  private val resetApiVersionDelegate = boolean()
  open val resetApiVersion by resetApiVersionDelegate

  private val allowAutoUpdateDelegate = boolean()
  open val allowAutoUpdate by allowAutoUpdateDelegate

  private val updatedByDelegate = directed(User::class)
  open val updatedBy by updatedByDelegate

  private val readmeDelegate = doCreateTextWrapper()
  var readme by readmeDelegate

  open val compatible: Boolean get() = xdEntity.isCompatible

  private val base64ContentDelegate = delegate {
    object : PropertyDelegate<Workflow, String>(simple()) {

      /**
       * Serializes the whole package, and the setter below replaces its content under the current
       * name.
       */
      override fun getValue(thisRef: Workflow, property: KProperty<*>) = xdEntity.toBase64String()

      override fun setValue(thisRef: Workflow, property: KProperty<*>, value: String) {
        // Uses thisRef.name, which updateFrom has already applied by the time base64Content is
        // handled, so a rename in the same request takes effect first.
        WorkflowImpl.updateFromBase64(thisRef.name, value)
      }
    }
  }
  var base64Content by base64ContentDelegate

  private val rulesDelegate = child_many(WorkflowRule::class, WorkflowRule::workflow).resource(WorkflowRulesResourceFactory)
  var rules: Collection<WorkflowRule> by rulesDelegate

  /**
   * Only projects the current user can update are kept in this collection.
   */
  @Suppress("DEPRECATION")
  private val projectsDelegate = directed_collection(Project::class, ::WorkflowProjects)
      .filter { _, value -> (value as Project).canUpdate() }
  @Deprecated("see usages")
  var projects: Collection<Project> by projectsDelegate

  /**
   * Builds one usage per project that uses this package, links it back to this workflow and drops
   * projects the caller cannot access.
   */
  val usages: Iterable<WorkflowUsage>
    get() = WorkflowMethods.getProjectUsages(entity).map { entity ->
      WorkflowUsage(XodusDatabase.wrap(Project::class.java, entity)).apply { workflow = this@Workflow }
    }.filter { usage -> usage.project!!.canAccess() }.asIterable()

  val converted get() = !xdEntity.isMpsPackage

  private val restoreStatusDelegate = nullableDelegate { statusDelegate }
  var restoreStatus: Status? by restoreStatusDelegate

  override fun updateFrom(that: Entity) {
    super.updateFrom(that)
    that as Workflow

    // Validation runs only when a name is supplied and the entity is new or the name actually
    // changes, so resending the same name skips both checks.
    if (that.provides(Workflow::name) && (entity.isNew || this.name != that.name)) {
      assertNameForUserWorkflow(that.name)
      that.name.assertValidModuleName()
      apply(that, Workflow::name)
    }

    listOf(Workflow::restoreStatus, Workflow::autoAttach, Workflow::title).forEach {
      apply(that, it)
    }

    // Acts as a one-shot trigger: only a supplied true resets the API version, and the flag itself
    // is never applied.
    if (that.provides(Workflow::resetApiVersion) && that.resetApiVersion) {
      xdEntity.resetApiVersion()
    }

    apply(that, Workflow::base64Content)
  }

  override fun canUpdate(): Boolean = canAccess(Operation.UPDATE)

  /**
   * Hides the import scripts even from users with READ access.
   */
  override fun canAccess(): Boolean = canAccess(Operation.READ) && !name.isImportScript()

  /**
   * Only "projects" defers to the inherited check, and every other property is always updatable
   * here.
   */
  override fun canUpdateProperty(property: KProperty1<*, *>) = if (property.name == "projects") {
    super.canUpdateProperty(property)

  } else true

  private fun canAccess(operation: Operation) = xdEntity.isAccessible(operation)

}
