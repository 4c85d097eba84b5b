/*
 * Turns a JavaScript rule object into a typed Rule and turns its JavaScript functions into Action
 * and Guard callbacks. visit fills the fields every rule shares, and subclasses supply the
 * concrete rule through createRule. findAction and findGuard both pass the raw function through
 * wrapFunction, which evaluates a helper script and calls the wrapper it returns with the
 * function. The resulting callbacks run in the Rhino context that is current when they fire, not
 * the one that built them.
 */
package jetbrains.youtrack.workflow.model.ruleVisitors

import java.io.FileReader
import java.io.InputStreamReader

import jetbrains.charisma.context.ContextProvider
import jetbrains.charisma.context.StatefulContext
import jetbrains.charisma.event.EventProducerManager
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.workflow.model.Action
import jetbrains.youtrack.workflow.model.EventContext
import jetbrains.youtrack.workflow.model.Guard
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.requirement.TypeRequirement

import org.apache.commons.logging.LogFactory
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeFunction
import org.mozilla.javascript.NativeObject

/**
 * Subclasses only build the empty rule; name, title and requirements are always set here after
 * createRule returns.
 */
abstract class RuleVisitor<R : Rule>(keys: Set<String>) : ObjectVisitor<R, NativeObject>(keys) {
    companion object {
        protected var log = LogFactory.getLog(RuleVisitor::class.java)
    }

    /**
     * A getter, so the bean is looked up again on every access rather than cached.
     */
    private val eventManager: EventProducerManager get() = ServiceLocator.getBean("eventProducerManager") as EventProducerManager

    protected abstract fun createRule(jsRule: NativeObject): R

    override fun visit(jsRule: NativeObject, ctx: VisitingContext): R {
        val requirements = jsRule.getProperty(ctx.toFqn("requirements"), "Object", NativeObject::class.java)
        val rule = createRule(jsRule)
        rule.name = ctx.ruleName
        rule.title = jsRule.getProperty(ctx.toFqn("title"), "string", CharSequence::class.java)?.toString()
        // A rule without requirements gets one default: a TypeRequirement for "Issue" with an
        // empty field list.
        rule.requirements = (if (requirements == null) {
            listOf(TypeRequirement("Issue").apply { this.fields = listOf() })
        } else {
            ctx.visit("requirements", requirements, "requirements") as List<TypeRequirement>
        })
        return rule
    }

    protected fun findAction(no: NativeObject, property: String, required: Boolean): Action? {
        // Required: a missing or mistyped function throws RulePropertyException. Optional: the
        // elvis applies only to the else branch, so an absent function makes findAction return
        // null.
        val nf = if (required) no.getRequiredProperty(property, "function", NativeFunction::class.java)
        else no.getProperty(property, "function", NativeFunction::class.java) ?: return null
        val realNF = wrapFunction(no, nf)
        return object : Action {
            override fun action(context: EventContext) {
                // The wrapped function is its own scope and this, and the EventContext is its only
                // argument.
                realNF.call(Context.getCurrentContext(), realNF, realNF, arrayOf(context))
                // Messages are published only when the current transient session tracks no changed
                // entities.
                if (DnqUtils.getCurrentTransientSession().transientChangesTracker.changedEntities.isEmpty() ) {
                    val producer = eventManager.producer
                    val reactorContext = ContextProvider.getContext()
                    producer.publishMessages(reactorContext as? StatefulContext)
                }
            }
        }
    }

    /**
     * Returns null when the property is absent. A guard whose script returns a non-Boolean fails
     * the cast with ClassCastException.
     */
    protected fun findGuard(no: NativeObject, property: String) =
            no.getProperty(property, "function", NativeFunction::class.java)?.let { nf ->
                wrapFunction(no, nf).let { realNF ->
                    object : Guard {
                        override fun guard(context: EventContext): Boolean {
                            return realNF.call(Context.getCurrentContext(), realNF, realNF,
                                    arrayOf(context)) as Boolean
                        }
                    }
                }
            }

    // Evaluates ctx.js (from the script source root if set, otherwise from the classpath) and wraps nf with it
    protected fun wrapFunction(no: NativeObject, nf: NativeFunction): NativeFunction {
        val ctx = Context.getCurrentContext()
        val path = "jetbrains/youtrack/workflow/ctx.js"
        val srcRoot = System.getProperty("jetbrains.youtrack.scriptSourceRoot")
        // The source root is joined without a separator, so it must end with one.
        val reader = if (!srcRoot.isNullOrBlank()) FileReader("${srcRoot}youtrack-workflow/src/main/resources/$path") else
            InputStreamReader(this.javaClass.classLoader.getResourceAsStream(path))
        // use closes the reader even if evaluation fails. The script, evaluated with the rule
        // object as scope, must yield a function, and the file is read again on each call.
        val wrapper = reader.use { ctx.evaluateReader(no, it, "_execution_ctx_", 1, null) as NativeFunction }
        return wrapper.call(ctx, wrapper, wrapper, arrayOf(nf)) as NativeFunction
    }
}
