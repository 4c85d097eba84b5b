/*
 * Adds read-only properties to the XdField and XdProjectVersion companions that return the type
 * strings workflow scripts use when declaring rule requirements. The annotations expose each
 * getter to the workflow scope with its doc text.
 */
package jetbrains.youtrack.workflow.api

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.youtrack.api.workflow.annotations.ApiDoc
import jetbrains.youtrack.api.workflow.annotations.ApiMethod
import jetbrains.youtrack.api.workflow.annotations.ApiScope

@get:ApiMethod(scopes = [ApiScope.WORKFLOW])
@get: ApiDoc("String field type. Used when defining rule requirements.")
val XdField.Companion.stringType: String
    get() = "string"

@get:ApiMethod(scopes = [ApiScope.WORKFLOW])
@get: ApiDoc("Date field type. Used when defining rule requirements.")
/**
 * The date type is the string instant, while date-and-time has its own string, dateTime.
 */
val XdField.Companion.dateType: String
    get() = "instant"

@get:ApiMethod(scopes = [ApiScope.WORKFLOW])
@get: ApiDoc("Date and time field type. Used when defining rule requirements.")
val XdField.Companion.dateTimeType: String
    get() = "dateTime"

@get:ApiMethod(scopes = [ApiScope.WORKFLOW])
@get: ApiDoc("Period field type. Used when defining rule requirements.")
val XdField.Companion.periodType: String
    get() = "period"

@get:ApiMethod(scopes = [ApiScope.WORKFLOW])
@get: ApiDoc("Integer field type. Used when defining rule requirements.")
val XdField.Companion.integerType: String
    get() = "int"

@get:ApiMethod(scopes = [ApiScope.WORKFLOW])
@get: ApiDoc("Float field type. Used when defining rule requirements.")
val XdField.Companion.floatType: String
    get() = "float"

@get:ApiMethod(scopes = [ApiScope.WORKFLOW])
@get: ApiDoc("Field type. Used when defining rule requirements.")
/**
 * Read from the companion's entityType on every access, so the result is that value followed by
 * .fieldType; an entityType of Version would give Version.fieldType.
 */
val XdProjectVersion.Companion.fieldType: String
    get() = "$entityType.fieldType"
