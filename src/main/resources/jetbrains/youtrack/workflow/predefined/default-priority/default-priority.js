var entities = require('@jetbrains/youtrack-scripting-api/entities');

// A new issue without a priority gets the normal one.
exports.rule = entities.Issue.onChange({
  title: 'Set the normal priority on new issues',
  guard: function (ctx) {
    return ctx.issue.isNew() && ctx.issue.fields.Priority === null;
  },
  action: function (ctx) {
    ctx.issue.fields.Priority = 'Normal';
  },
  requirements: {
    Priority: {type: entities.EnumField.fieldType, Normal: {}}
  }
});
