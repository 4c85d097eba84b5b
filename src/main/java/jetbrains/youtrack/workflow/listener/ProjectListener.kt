/*
 * Runs on each project update and rejects the update when the project's field set changed and a
 * workflow rule that passed its check against the old project fails against the new one. The
 * rejection is a thrown localized exception naming the rule.
 */
package jetbrains.youtrack.workflow.listener

import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.main.isNotEmpty
import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.workflow.checker.checkRule
import jetbrains.youtrack.workflow.persistence.scripts

import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.util.hasChanges

class ProjectListener : XdEntityListener<XdProject> {

    // Rejects a change of project fields that makes a previously valid rule invalid
    override fun updatedSync(old: XdProject, current: XdProject) {
        if (old.hasChanges(XdProject::fields)) {
            old.scripts.forEach { rule ->
                val validBefore = rule.checkRule(old).isEmpty
                val invalidAfter = rule.checkRule(current).isNotEmpty
                if (validBefore && invalidAfter) {
                    throw LocalizedLogicException(LocalizationObject("ProjectListener.Rule_{0}_has_been_disabled", rule.name))
                }
            }
        }
    }
}
