// Wraps a rule's guard or action: the rule calls the wrapper with its event context, and the
// script's function gets the context as scripts see it, with the issue the rule runs on.
(function (fn) {
  return function (context) {
    return fn({issue: context.getIssue(), isSilentOperation: context.isSilent()});
  };
})
