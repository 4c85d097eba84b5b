// Wraps a rule's guard or action: the rule calls the wrapper with its event context, and the
// script's function gets the context as scripts see it: the rule's requirements under their keys,
// the current user, and the issue the rule runs on.
(function (fn) {
  return function (context) {
    var ctx = {};
    Packages.jetbrains.youtrack.workflow.model.CtxValues.putCtxValues(ctx, context);
    ctx.issue = context.getIssue();
    ctx.isSilentOperation = context.isSilent();
    return fn(ctx);
  };
})
