/*
 * Runs the root visit over a script's output under the given name and rethrows any
 * RulePropertyException as the exception built by constructException.
 */
package jetbrains.youtrack.workflow.model.ruleVisitors

import jetbrains.youtrack.workflow.model.RulePropertyException
import jetbrains.youtrack.workflow.model.ScriptOutputProcessor

class ScriptOutputProcessorImpl : ScriptOutputProcessor {
    override fun process(name: String, scope: Any) = try {
        ObjectVisitor.VisitingContext(name).visit("\$root\$", scope)
    } catch (e: RulePropertyException) {
        throw ObjectVisitor.constructException(name, e.localizedMessage, e)
    }
}
