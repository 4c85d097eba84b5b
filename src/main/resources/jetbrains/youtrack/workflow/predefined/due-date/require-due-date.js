var entities = require('@jetbrains/youtrack-scripting-api/entities');

// A new issue must have a due date.
exports.rule = entities.Issue.onChange({
  title: 'Require a due date on new issues',
  guard: function (ctx) {
    return ctx.issue.isNew();
  },
  action: function (ctx) {
    Packages.jetbrains.youtrack.workflow.model.Assertion.require(ctx.issue, 'Due Date', 'A due date is required');
  },
  requirements: {
    DueDate: {type: entities.Field.dateType, name: 'Due Date'}
  }
});
