@file:JvmName("CtxValues")

package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.workflow.persistent.WF_UserImpl
import jetbrains.youtrack.workflow.wrappers.valueResolveUtil
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject

/**
 * Puts into a script's ctx (ctx.js calls this) the rule's requirements under their ctx keys,
 * resolved in the issue's project as WorkflowChecker resolves them, and the current user. A field
 * requirement gives an object of the values it names under their keys (ctx.Priority.Minor), a link
 * type or an entity requirement the entity (ctx.Lead).
 */
fun putCtxValues(ctx: Scriptable, context: EventContext) {
    val project = context.project
    for (requirement in context.requirements.orEmpty()) {
        val resolver = valueResolveUtil.getProjectEntityValueResolver(context, project, requirement.name, false)
        resolver.putValues(ctx, requirement.ctxKeys, requirement.values)
        for (field in requirement.fields ?: emptyList()) {
            val key = field.ctxKey ?: continue
            if (field.type.name == XdIssueLinkPrototype.entityType) {
                val linkTypes = valueResolveUtil.getProjectEntityValueResolver(context, project, field.type.name, false)
                ScriptableObject.putProperty(ctx, key, linkTypes.wrap(linkTypes.resolveEnumReference(field.name)))
            } else {
                val values = Context.getCurrentContext().newObject(ctx)
                (resolver.resolveProperty(field.name) as? EntityValueResolver).putValues(values, field.type.ctxKeys, field.type.values)
                ScriptableObject.putProperty(ctx, key, values)
            }
        }
    }
    ScriptableObject.putProperty(ctx, "currentUser", valueResolveUtil.getValueResolver(context).wrap(WF_UserImpl.getCurrent()))
}

/** Each value the resolver finds by its name, under its key; null where there is no resolver. */
private fun EntityValueResolver?.putValues(target: Scriptable, keys: Iterable<String>?, values: Iterable<String>?) {
    (keys ?: emptyList()).zip(values ?: emptyList()).forEach { (key, value) ->
        ScriptableObject.putProperty(target, key, this?.let { it.wrap(it.resolveEnumReference(value)) })
    }
}
