/*
 * Looks for the date-typed custom field prototype named "Timer time" that is used by a project
 * running one of two work-timer workflows. If one is found, the injected converter turns it into a
 * date-time field. The refactoring is marked applied either way.
 */
package jetbrains.youtrack.workflow.refactorings

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.dateFieldType
import jetbrains.charisma.customfields.simple.date.DateToDateTimeConverter
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.workflow.persistence.scriptUsages

import kotlinx.dnq.query.asSequence

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class RefactoringFixTimerTimeType : WorkflowRefactoring() {
    @Autowired
    private lateinit var converter: DateToDateTimeConverter

    override fun apply(meta: XdApplicationMetaData) {
        // The scan takes the first matching prototype only, and each nested any stops at the first
        // project whose script usage belongs to a listed workflow.
        val timerTimeType = XdCustomFieldPrototype.all().asSequence()
                .firstOrNull { it.type == dateFieldType && it.name == "Timer time" &&
                        it.instances.asSequence().any { it.project.scriptUsages.asSequence().any {
                            listOf("@jetbrains/youtrack-workflow-work-timer", "@jetbrains/youtrack-workflow-standalone-work-timer").contains(it.script.workflow.name)
                        } }
                }
        if (timerTimeType != null) {
            converter.convert(timerTimeType)
        }
        // This runs even when no prototype matched, so the no-match case also ends as applied.
        markApplied()
    }
}
