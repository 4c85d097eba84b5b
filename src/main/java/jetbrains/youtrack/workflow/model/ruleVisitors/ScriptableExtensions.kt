/*
 * Reads typed properties from Rhino Scriptable objects for the rule visitors. A dotted name is
 * looked up by its last segment only. A property that is absent or null reads as null, and a
 * present value of the wrong type throws RulePropertyException. The required variants turn null
 * into an exception that tells a null value from an undefined one, and the array variant accepts
 * the first of several types that matches.
 */
package jetbrains.youtrack.workflow.model.ruleVisitors

import jetbrains.youtrack.workflow.model.RulePropertyException

import org.mozilla.javascript.Scriptable

fun <T> Scriptable.getProperty(property: String, jsType: String, javaType: Class<T>) =
        realProperty(property).let {
            val value = get(it, this)
            if (has(it, this) && value != null) {
                // Boolean::class.java is the primitive boolean class, and isAssignableFrom never
                // matches a boxed value against it, so booleans take their own branch.
                if (javaType == Boolean::class.java) {
                    value as? T ?: throw RulePropertyException(property, jsType,
                            arrayOf(javaType), value.javaClass, null)
                } else if (javaType.isAssignableFrom(value.javaClass)) {
                    javaType.cast(value)
                } else throw RulePropertyException(property, jsType,
                        arrayOf(javaType), value.javaClass, null)
            } else null
        }

/**
 * Reaching the elvis means the value is absent or null. A present key gives EmptyValue.NULL and a
 * missing key gives UNDEFINED.
 */
fun <T> Scriptable.getRequiredProperty(property: String, jsType: String, javaType: Class<T>) =
        getProperty(property, jsType, javaType) ?: throw RulePropertyException(
                property, jsType, arrayOf(javaType), null,
                if (has(realProperty(property), this)) RulePropertyException.EmptyValue.NULL
                else RulePropertyException.EmptyValue.UNDEFINED
        )

/**
 * The type is the one the caller expects, e.g. `val name: String? = o.getProperty("name")`; its
 * lower-cased simple name stands for the JS type in errors.
 */
inline fun <reified T : Any> Scriptable.getProperty(property: String): T? =
        getProperty(property, T::class.java.simpleName.toLowerCase(), T::class.java)

inline fun <reified T : Any> Scriptable.getRequiredProperty(property: String): T =
        getRequiredProperty(property, T::class.java.simpleName.toLowerCase(), T::class.java)

fun Scriptable.getRequiredProperty(property: String, jsType: String, javaTypes: Array<Class<*>>) =
        getProperty(property, jsType, javaTypes) ?: throw RulePropertyException(
                property, jsType, javaTypes, null,
                if (has(realProperty(property), this)) RulePropertyException.EmptyValue.NULL
                else RulePropertyException.EmptyValue.UNDEFINED
        )

fun Scriptable.getProperty(property: String, jsType: String, javaTypes: Array<Class<*>>): Any? {
    var actualType: Class<*>? = null
    // Splits on '[', ']' and '|' and drops trailing empties: "string|number" gives ["string",
    // "number"], which must pair one-to-one with javaTypes.
    val jsTypes = jsType.split("[\\[\\]\\|]".toRegex()).let { it.take(it.indexOfLast { it.isNotEmpty() } + 1) }.toTypedArray()
    if (jsTypes.size == javaTypes.size) {
        // Types are tried in order and the first non-null match wins. A mismatch only records the
        // actual class and moves to the next type.
        javaTypes.indices.forEach { index ->
            try {
                val value = getProperty(property, jsTypes[index], javaTypes[index])
                if (value != null) {
                    return value
                }
            } catch (e: RulePropertyException) {
                actualType = e.actualClass
            }
        }
        // Throws only if some type mismatched. An absent or null property causes no mismatch and
        // returns null.
        if (actualType != null) {
            throw RulePropertyException(property, jsType, javaTypes, actualType, null)
        }
        return null
    }
    throw IllegalArgumentException("JS types count is not equal to Java types count")
}

private fun realProperty(property: String): String =
    if (property.contains(".")) {
        // For example, "issue.summary" reads "summary".
        property.substring(property.lastIndexOf(".") + 1)
    } else {
        property
    }
