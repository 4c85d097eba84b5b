// Stand-in for the host's request context: the context of the current request; see README, "Stand-ins".
package jetbrains.charisma.context;

/**
 * One StatefulContext per thread. The HTTP layer calls reset() when a request starts (and may read the
 * context before it ends); a thread that never reset gets a context of its own on first use.
 */
public class ContextProvider {
  private static final ThreadLocal<StatefulContext> CURRENT = ThreadLocal.withInitial(StatefulContext::new);

  public static StatefulContext getContext() {
    return CURRENT.get();
  }

  public static void reset() {
    CURRENT.set(new StatefulContext());
  }
}
