package jetbrains.youtrack.workflow.ext;

/**
 * Told after each run of an on-schedule rule, whether the run succeeded or threw. Optional: when no
 * bean implements it, runs are not reported.
 */
public interface StatelessRuleExecutionListener {
  void ruleHasExecuted(String ruleName);
}
