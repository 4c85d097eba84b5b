/*
 * Installs the bundled predefined workflow packages from a folder and keeps them in step with what
 * is already stored. getScripts records the bundled package and rule names, then leaves out every
 * package whose stored copy, under its old or new name, must not be overwritten or was deleted by
 * a user. packageProcessed moves usages from an old-named package into a newly created one, or
 * marks the new package auto-updatable, and then records rule hashes and the rule count. The
 * restore methods apply bundled scripts to a package again, reusing rules by hash and deleting
 * leftover ones. availablePackages and predefinedRuleNames are shared between these paths, and
 * namesProvider must be assigned before any of them runs.
 */
package jetbrains.youtrack.workflow.loaders

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyEqual
import jetbrains.youtrack.api.workflow.WorkflowNamesConverter
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.scripts.loader.ScriptPackagesLoader
import jetbrains.youtrack.scripts.loader.ScriptSource
import jetbrains.youtrack.scripts.model.PredefinedScriptsAware
import jetbrains.youtrack.scripts.persistence.ScriptFullName
import jetbrains.youtrack.scripts.persistence.ScriptImpl
import jetbrains.youtrack.scripts.persistence.WorkflowImpl
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.workflow.persistence.XdScriptUsage

import kotlinx.dnq.toXd
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.toList

import mu.KLogging

class PredefinedWorkflowsLoader(rootFolderPath: String) : ScriptPackagesLoader(rootFolderPath), PredefinedScriptsAware {

    companion object : KLogging()

    /**
     * Stays null until getScripts first runs, and is never recomputed after that; load, has,
     * restoreAll and hasWorkflowsToRestore treat null as an empty set.
     */
    var availablePackages: Set<String>? = null
    /**
     * Only grows; isPredefinedScriptName answers from it.
     */
    private val predefinedRuleNames = HashSet<String>()

    /**
     * Needs to be set before getScripts, packageProcessed or any restore method, or the first
     * access throws UninitializedPropertyAccessException.
     */
    lateinit var namesProvider: WorkflowNamesConverter

    override fun load() {
        super.load()

        // Runs after super.load(), so the due-date script it looks up can already be stored.
        processMandatoryFieldRule()

        // One descriptor per bundled package remains after it is installed, so later a descriptor
        // with no stored package means a user removed that package.
        for (pkg in availablePackages.orEmpty()) {
            if (null == XdPredefinedWorkflowDescriptor.findByName(pkg)) {
                XdPredefinedWorkflowDescriptor.new(pkg)
            }
        }
    }

    override fun getScripts(): Iterable<ScriptSource> {
        //Load list of all predefined script packages
        val allScripts = super.getScripts()
        if (availablePackages == null) {
            availablePackages = allScripts.map { ScriptFullName(it.name).pkg }.toSet()
        }

        //Load installed scripts
        val packagesToSkip = LinkedHashSet<String>()

        for (scriptSource in allScripts) {
            // Names are recorded before any skip decision, so scripts of skipped packages still
            // count as predefined.
            if (scriptSource.name.startsWith("@jetbrains/youtrack-workflow-")) {
                predefinedRuleNames.add(scriptSource.name)
            }

            val scriptFullName = ScriptFullName(scriptSource.name)
            val oldScriptFullName = toRespectiveOldScriptFullName(scriptFullName)

            if (oldScriptFullName != null && packagesToSkip.contains(oldScriptFullName.pkg)) {
                //do nothing, package is already in a skip list
                continue
            }

            val oldWorkflow = WorkflowImpl.find(oldScriptFullName?.pkg)
            val workflowName = scriptFullName.pkg

            // An old-named package takes precedence: the new script loads only when that package
            // allows auto-update, and the new-name checks below are never reached for it.
            if (oldWorkflow != null) {
                if (!oldWorkflow.toXd<XdScriptPackage>().allowAutoUpdate) {
                    logger.info { "Old predefined workflow package $workflowName is not legible for loading as script $scriptFullName can not overwrite $oldScriptFullName" }
                    packagesToSkip.add(workflowName)
                }

                continue
            }

            val newWorkflow = XdScriptPackage.find(workflowName)
            if (newWorkflow != null) {
                // For a non-MPS package, being legible means its name has the bundled prefix and
                // appears in availablePackages.
                if (!newWorkflow.allowAutoUpdate || !isLegibleForAutoUpdate(newWorkflow)) {
                    logger.info { "JS script package $workflowName is not legible for loading as script $scriptFullName was modified" }
                    packagesToSkip.add(workflowName)
                }

                continue
            }

            // Neither an old nor a new package is stored, yet a descriptor from an earlier load
            // exists, so the package was deleted after it was installed.
            if (null != XdPredefinedWorkflowDescriptor.findByName(workflowName)) {
                logger.info { "Skip package $workflowName as it was removed by user" }
                packagesToSkip.add(workflowName)
            }
        }

        // Filtering is per package, so one skip decision drops every script of that package.
        return allScripts.filter { !packagesToSkip.contains(ScriptFullName(it.name).pkg) }

    }

    override fun packageProcessed(pkg: Entity) {
        val scriptPackage = pkg.toXd<XdScriptPackage>()
        var name = scriptPackage.name
        name = name?.removePrefix("@jetbrains/youtrack-workflow-")

        // Only a package created in this load is migrated or switched to auto-update; existing
        // packages keep their flag and just get fresh hashes.
        if (scriptPackage.isNew) {
            if (namesProvider.getOldName(name) != null) {
                migrateFromOldWorkflow(scriptPackage)
            } else {
                scriptPackage.allowAutoUpdate = true
            }
        }

        calculateHashes(scriptPackage)
    }

    /**
     * Stores each rule's script hash as originalHash and the rule count as originalScriptsCount,
     * writing a property only when its value changed. A rule with a null script is logged and
     * skipped, but it still counts toward the size.
     */
    private fun calculateHashes(scriptPackage: XdScriptPackage) {
        val rulesList = scriptPackage.rules.toList()
        for (rule in rulesList) {
            val script = rule.script
            if (script == null) {
                logger.error { "Script is null for rule ${rule.name} in workflow ${rule.entity.getLink("workflow")}" }
                continue
            }
            val hash = ScriptImpl.calculateScriptHash(script)
            if (hash != rule.originalHash) {
                rule.originalHash = hash
            }
        }

        val size = rulesList.size
        if (scriptPackage.originalScriptsCount != size) {
            scriptPackage.originalScriptsCount = size
        }
    }

    /**
     * All rules of the package have to map to one old package: the first mapping that resolves
     * fixes oldPackage, and a mapping to a different name throws. If the old package cannot be
     * found, oldPackage stays null and the next rule tries the lookup again.
     */
    private fun migrateFromOldWorkflow(scriptPackage: XdScriptPackage) {
        // moves usages from the matching old-named package to this one and deletes the old package
        var oldPackage: XdScriptPackage? = null
        val scripts = scriptPackage.rules.toList()
        for (script in scripts) {
            val scriptFullName = ScriptFullName(script.entity)
            val oldScriptFullName = toRespectiveOldScriptFullName(scriptFullName) ?: continue

            if (oldPackage == null) {
                oldPackage = WorkflowImpl.find(oldScriptFullName.pkg)?.toXd<XdScriptPackage>()
                if (oldPackage == null) {
                    logger.info { "Package ${oldScriptFullName.pkg} must have been removed earlier" }
                    continue
                }
            } else if (oldPackage.name != oldScriptFullName.pkg) {
                throw RuntimeException("Something went wrong: scripts from ${scriptPackage.name} are mapped to ${oldPackage.name} and ${oldScriptFullName.pkg}")
            }

            val oldScript = ScriptImpl.find(oldScriptFullName)?.toXd<XdScript>()
            if (oldScript == null) {
                logger.info { "Script $oldScriptFullName must have been removed earlier" }
                continue
            }

            migrateUsages(oldScript, script)
        }

        scriptPackage.allowAutoUpdate = true

        // autoAttach is copied before the old package is deleted, because the old entity cannot be
        // read afterwards.
        if (oldPackage != null) {
            scriptPackage.autoAttach = oldPackage.autoAttach
            oldPackage.delete()
        }
    }

    /**
     * Strips the bundled prefix, asks namesProvider for the old name, rebuilds the name with the
     * "jetbrains-youtrack-" prefix and replaces "|" with "/" in the script part. Returns null when
     * there is no old name.
     */
    private fun toRespectiveOldScriptFullName(scriptFullName: ScriptFullName): ScriptFullName? {
        val nameWithoutPrefix = scriptFullName.toString().removePrefix("@jetbrains/youtrack-workflow-")

        val oldName = namesProvider.getOldName(nameWithoutPrefix)
        if (oldName != null) {
            val oldFullName  = ScriptFullName("jetbrains-youtrack-" + oldName)
            val pkg = oldFullName.pkg
            val name = oldFullName.name.replace("|", "/")
            return ScriptFullName(pkg, name, false)
        }
        return null
    }

    /**
     * Migrates only when the old workflow is still predefined and unmodified and the due-date
     * script is unmodified or new; flush persists the deletion straight away.
     */
    private fun processMandatoryFieldRule() {
        // moves usages of the old mandatory field rule to the 'require-due-date' rule
        val oldScriptFullName = ScriptFullName("jetbrains-youtrack-mandatoryField", "Don't allow to submit issue without Due Date set", false)
        val oldScript = ScriptImpl.find(oldScriptFullName)?.toXd<XdScript>()
        if (oldScript != null && oldScript.workflow.isPredefinedUnmodified) {
            val newScriptFullName = ScriptFullName("@jetbrains/youtrack-workflow-due-date", "require-due-date", true)
            val newScript = ScriptImpl.find(newScriptFullName)?.toXd<XdScript>()
            if (newScript != null && (newScript.isPredefinedUnmodified || newScript.isNew)) {
                //migrate usages
                migrateUsages(oldScript, newScript)

                //delete old workflow
                oldScript.workflow.delete()
                flush()
            }
        }
    }

    /**
     * A usage moves only when its project has no usage of the new script yet, so a project never
     * ends up with two usages of the same script.
     */
    private fun migrateUsages(oldScript: XdScript, newScript: XdScript) {
        // move usages to a new script
        XdScriptUsage.filter { it.script eq oldScript }.asSequence().forEach { oldScriptUsage ->
            if (XdScriptUsage.filter { (it.script eq newScript) and (it.project eq oldScriptUsage.project) }.isEmpty) {
                oldScriptUsage.script = newScript
            }
        }
    }

    /**
     * True only for an MPS package whose name, without the "jetbrains-youtrack-" prefix, has a new
     * name in namesProvider.
     */
    private fun hasNewVersion(pkg: XdScriptPackage): Boolean {
        return pkg.isMpsPackage && getNewPackageName(pkg) != null
    }

    /**
     * False before getScripts has filled availablePackages.
     */
    fun has(name: String): Boolean {
        return availablePackages?.contains(name) ?: false
    }

    /**
     * Creates or finds the new-named package with the old package's readOnly and autoAttach
     * values, loads its bundled scripts, then moves usages over and deletes the old package
     * through migrateFromOldWorkflow.
     */
    fun restoreByReplacing(oldPackage: XdScriptPackage) {
        val newPackageShortName = getNewPackageName(oldPackage)
        val newPackageEntity = findOrCreatePackage("@jetbrains/youtrack-workflow-${newPackageShortName}", 0, oldPackage.readOnly, oldPackage.autoAttach)
        val newPackage = newPackageEntity.toXd<XdScriptPackage>()
        findRelatedScripts(newPackage).forEach { processScript(it, newPackageEntity) }

        migrateFromOldWorkflow(newPackage)
        calculateHashes(newPackage)
    }

    private fun getNewPackageName(pkg: XdScriptPackage) =
        namesProvider.getNewName(pkg.name?.removePrefix("jetbrains-youtrack-"))

    /**
     * Force restoring predefined rules
     */
    fun restore(pkg: XdScriptPackage) {
        // Clearing these marks the package as no longer edited by anyone.
        pkg.updated = null
        pkg.updatedBy = null

        val processedScripts = LinkedHashSet<String>()
        findRelatedScripts(pkg).forEach { scriptSource ->
            val existing = findExistingScriptByHash(pkg, scriptSource)
            processScript(scriptSource, pkg.entity, existing?.entity)
            processedScripts.add(scriptSource.name)
        }

        // remove left over scripts
        val toDelete = pkg.rules.toList().filter {
            val ruleName = ScriptFullName(it.entity).toString()
            !processedScripts.contains(ruleName)
        }
        toDelete.forEach { it.delete() }

        // Restoring switches auto-update back on, so later loads overwrite this package again.
        pkg.allowAutoUpdate = true
        calculateHashes(pkg)
    }

    private fun findExistingScriptByHash(pkg: XdScriptPackage, scriptSource: ScriptSource): XdScript? {
        // Reads the whole source as UTF-8, and use closes the stream even on failure.
        val body = scriptSource.body.reader(Charsets.UTF_8).use { it.readText() }
        val hash = ScriptImpl.calculateScriptHash(body)
        return pkg.rules.firstOrNull(PropertyEqual("originalHash", hash))
    }

    fun restore(pkg: XdScriptPackage, name: String) {
        // A package listed in availablePackages is restored in place; otherwise an MPS package
        // with a new name is replaced; in any other case nothing happens.
        when {
            has(name) -> {
                restore(pkg)
            }
            hasNewVersion(pkg) -> {
                restoreByReplacing(pkg)
            }
        }
    }

    fun restoreAll() {
        for (packageName in availablePackages.orEmpty()) {
            // Missing packages are created empty by name first, so restore fills them entirely
            // from the bundled scripts.
            val scriptPackage = XdScriptPackage.find(packageName) ?: XdScriptPackage.new { name = packageName }
            restore(scriptPackage)
        }
    }

    fun hasWorkflowsToRestore(): Boolean {
        for (packageName in availablePackages.orEmpty()) {
            val workflow = XdScriptPackage.find(packageName)
            // True as soon as one bundled package is missing or has auto-update turned off.
            if (workflow == null || !workflow.allowAutoUpdate) {
                return true
            }
        }

        return false
    }

    fun isLegibleForAutoUpdate(pkg: XdScriptPackage): Boolean {
        // A package without a name is never legible.
        val packageName = pkg.name ?: return false

        return (pkg.isMpsPackage && packageName.startsWith("jetbrains-youtrack-") && hasNewVersion(pkg)) ||
                (!pkg.isMpsPackage && packageName.startsWith("@jetbrains/youtrack-workflow-") && has(packageName))
    }

    override fun isPredefinedScriptName(name: String): Boolean {
        return predefinedRuleNames.contains(name)
    }

    private fun findRelatedScripts(pkg: XdScriptPackage): List<ScriptSource> {
        // Reads the bundled scripts again without the skip filter of getScripts, so restore works
        // even on packages that were skipped during loading.
        val allScripts = super.getScripts()
        return allScripts.filter { ScriptFullName(it.name).pkg == pkg.name }
    }
}
