// The rule of the "Clone Issue" workflow: the command "clone" makes a copy of a reported issue
// (same project, summary, description and field values) reported by the user who runs it.
var entities = require('@jetbrains/youtrack-scripting-api/entities');
var workflow = require('@jetbrains/youtrack-scripting-api/workflow');

exports.rule = entities.Issue.action({
  title: workflow.i18n('Clone issue'),
  command: 'clone',
  guard: function(ctx) {
    return ctx.issue.isReported;
  },
  action: function(ctx) {
    ctx.issue.copy();
  },
  requirements: {}
});
