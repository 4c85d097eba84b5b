/*
 * Gives workflow scripts four factory functions on the XdIssue companion, one for each rule kind:
 * change-triggered, scheduled, user-invoked action and state machine. Each passes the script's
 * property object to setType, which adds a ruleType tag and an Issue target. The same object comes
 * back rather than a copy, so fields such as title, action, guard, states and requirements pass
 * through untouched. Nothing here checks that those fields are present or well formed.
 */
package jetbrains.youtrack.workflow.api

import jetbrains.youtrack.api.workflow.annotations.ApiDoc
import jetbrains.youtrack.api.workflow.annotations.ApiDocReturns
import jetbrains.youtrack.api.workflow.annotations.ApiMethod
import jetbrains.youtrack.api.workflow.annotations.ApiScope
import jetbrains.youtrack.persistent.XdIssue
import org.mozilla.javascript.NativeObject

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Creates a declaration of a rule that is triggered when a change is applied to an issue.\n" +
        "The object that is returned by this method is normally exported to the `rule` property, otherwise it is not treated as a rule.\n" +
        "@example\nvar entities = require('@jetbrains/youtrack-scripting-api/entities');\n" +
        "exports.rule = entities.Issue.onChange({\n" +
        "  title: 'On issue change, log its id',\n" +
        "  action: function(ctx) {\n" +
        "    console.log(ctx.issue.id);\n" +
        "  }\n" +
        "});\n" +
        "@param {Object} ruleProperties A JSON object that defines the properties for the rule.\n" +
        "@param {string} ruleProperties.title The human-readable name of the rule. Displayed in the administrative UI in YouTrack.\n" +
        "@param {Issue~actionFunction} ruleProperties.action The function that is invoked on issue change.\n" +
        "@param {Requirements} ruleProperties.requirements The set of entities that must be present for the script to work as expected.")
/**
 * Returns the caller's own object, now carrying ruleType onChange. Calling another factory on the
 * same object would overwrite that tag.
 */
@ApiDocReturns("The object representation of the rule.")
fun XdIssue.Companion.onChange(@ApiDoc("\$ignore") ruleProperties: NativeObject): NativeObject = ruleProperties.setType("onChange")

/**
 * The cron string in the example is a Quartz-style expression that begins with a seconds field, so
 * 0/5 in the first position fires every five seconds.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Creates a declaration of a rule that is triggered on a set schedule.\n" +
        "The object that is returned by this method is normally exported to the `rule` property, otherwise it is not treated as a rule.\n" +
        "@example\nvar entities = require('@jetbrains/youtrack-scripting-api/entities');\n" +
        "exports.rule = entities.Issue.onSchedule({\n" +
        "  title: 'Log id of major issues every 5 seconds',\n" +
        "  search: '#Major',\n" +
        "  cron: '0/5 * * * * ?',\n" +
        "  action: function(ctx) {\n" +
        "    console.log(ctx.issue.id);\n" +
        "  }\n" +
        "});\n" +
        "@param {Object} ruleProperties A JSON object that defines the properties for the rule.\n" +
        "@param {string} [ruleProperties.title] The human-readable name of the rule. Displayed in the administrative UI in YouTrack.\n" +
        "@param {string|function} ruleProperties.search A YouTrack search string or a function with no parameters that returns such a string.\n" +
        "The specified action is applied to all issues that match the search and belong to the project that this rule is attached to.\n" +
        "@param {string} ruleProperties.cron A cron expression that specifies the interval for applying the rule.\n" +
        "@param {boolean} [ruleProperties.muteUpdateNotifications] `true` if no notifications should be sent on changes made by this rule or any rule that reacted on a change made by this rule.\n" +
        "@param {Issue~actionFunction} ruleProperties.action The function that is invoked on schedule for each issue that matches the search.\n" +
        "@param {Requirements} ruleProperties.requirements The set of entities that must be present for the script to work as expected.")
/**
 * Only the type tag differs from onChange. Search, cron and muteUpdateNotifications stay exactly
 * as the script supplied them and are not checked here.
 */
@ApiDocReturns("The object representation of the rule.")
fun XdIssue.Companion.onSchedule(@ApiDoc("\$ignore") ruleProperties: NativeObject): NativeObject = ruleProperties.setType("onSchedule")

/**
 * In the example, the guard returns a boolean that decides whether the command applies to an
 * issue, and the action runs only once a user triggers it.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Creates a declaration of a rule that a user can apply to one or more issues with a command or menu option.\n" +
        "The object that is returned by this method is normally exported to the `rule` property, otherwise it is not treated as a rule.\n" +
        "@example\nvar entities = require('@jetbrains/youtrack-scripting-api/entities');\n" +
        "exports.rule = entities.Issue.action({\n" +
        "  title: 'Log comments',\n" +
        "  command: 'log',\n" +
        "  guard: function(ctx) {\n" +
        "    return ctx.issue.isReported;\n" +
        "  },\n" +
        "  action: function(ctx) {\n" +
        "    ctx.issue.comments.forEach(function(comment) {\n" +
        "      console.log(comment.text);\n" +
        "    });\n" +
        "  }\n" +
        "});\n" +
        "@param {Object} ruleProperties A JSON object that defines the properties for the rule.\n" +
        "@param {string} ruleProperties.title The human-readable name of the rule. Displayed in the administrative UI in YouTrack.\n" +
        "@param {string} ruleProperties.command The custom command that triggers the action.\n" +
        "@param {Issue~guardFunction} ruleProperties.guard A function that is invoked to determine whether the action is applicable to an issue.\n" +
        "@param {Issue~actionFunction} ruleProperties.action The function that is invoked when a user triggers this action.\n" +
        "@param {Requirements} ruleProperties.requirements The set of entities that must be present for the script to work as expected.")
/**
 * Tags the object with ruleType action. The command and guard properties are left as given for
 * later readers of the rule to interpret.
 */
@ApiDocReturns("The object representation of the rule.")
fun XdIssue.Companion.action(@ApiDoc("\$ignore") ruleProperties: NativeObject): NativeObject = ruleProperties.setType("action")

/**
 * In the example, states are keyed by field value, and Open is marked initial. Each transitions
 * map pairs an event name with a targetState, so start leads from Open to In progress, and Fixed
 * has no outgoing transitions.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Creates declaration of a state-machine rule. The state-machine imposes restrictions for the transitions between values in a custom field.\n" +
        "You can execute actions when the custom field is set to a value, changes from a value, or transitions from two specific values.\n" +
        "The object that is returned by this method is normally exported to the `rule` property, otherwise it is not treated as a rule.\n" +
        "@example\nvar entities = require('@jetbrains/youtrack-scripting-api/entities');\n" +
        "exports.rule = entities.Issue.stateMachine({\n" +
        "  title: 'Status state-machine',\n" +
        "  fieldName: 'Status',\n" +
        "  states: {\n" +
        "    Open: {\n" +
        "      initial: true,\n" +
        "      transitions: {\n" +
        "        start: {\n" +
        "          targetState: 'In progress'\n" +
        "        }\n" +
        "      }\n" +
        "    },\n" +
        "    'In progress': {\n" +
        "      onEnter: function(ctx) {\n" +
        "        ctx.issue.fields.Assignee = ctx.currentUser;\n" +
        "      },\n" +
        "      transitions: {\n" +
        "        fix: {\n" +
        "          targetState: 'Fixed'\n" +
        "        },\n" +
        "        reopen: {\n" +
        "          targetState: 'Open'\n" +
        "        }\n" +
        "      }\n" +
        "    },\n" +
        "    Fixed: {\n" +
        "      transitions: {\n" +
        "      }\n" +
        "    }\n" +
        "  },\n" +
        "  requirements: {\n" +
        "    Assignee: {\n" +
        "      type: entities.User.fieldType\n" +
        "    }\n" +
        "  }\n" +
        "});\n" +
        "@param {Object} ruleProperties A JSON object that defines the properties for the rule.\n" +
        "@param {string} ruleProperties.title A human-readable name of the rule. Displayed in the administrative UI in YouTrack.\n" +
        "@param {Object[]} ruleProperties.states A list of values for a custom field and the possible transitions between them.\n" +
        "@param {Requirements} ruleProperties.requirements The set of entities that must be present for the script to work as expected.")
/**
 * Tags the object with ruleType stateMachine. The states map is not checked here for an initial
 * state or for targets that name existing states.
 */
@ApiDocReturns("The object representation of the rule.")
fun XdIssue.Companion.stateMachine(@ApiDoc("\$ignore") ruleProperties: NativeObject): NativeObject = ruleProperties.setType("stateMachine")

/**
 * Shared by all four factories: it writes two properties into the receiver and, through apply,
 * returns the receiver itself, so the script's object is changed in place. Each put passes the
 * object itself as the start scope, the usual Rhino form for setting an own property.
 */
private fun NativeObject.setType(type: String): NativeObject = apply {
    // ruleType holds the factory's kind string, and a ruleType the script set itself is replaced.
    put("ruleType", this, type)
    // target is always the fixed string Issue, since every factory here hangs off the XdIssue
    // companion.
    put("target", this, "Issue")
}
