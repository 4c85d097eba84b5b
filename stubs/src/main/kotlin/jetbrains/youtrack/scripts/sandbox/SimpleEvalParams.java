// Stand-in for the host's scripting sandbox: evaluation parameters with nothing but what is put in; see README, "Stand-ins".
package jetbrains.youtrack.scripts.sandbox;

public class SimpleEvalParams extends AbstractEvaluationParameters {
  public SimpleEvalParams() {
  }
}
