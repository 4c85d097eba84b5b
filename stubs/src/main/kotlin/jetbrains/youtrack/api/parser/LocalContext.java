// Stand-in for the host's command parser: the context of one part of a command line; see README, "Stand-ins".
package jetbrains.youtrack.api.parser;

public class LocalContext {
  private final IContext globalContext;

  public LocalContext(IContext globalContext) {
    this.globalContext = globalContext;
  }

  /**
   * The context of the whole line.
   */
  public IContext getGlobalContext() {
    return globalContext;
  }
}
