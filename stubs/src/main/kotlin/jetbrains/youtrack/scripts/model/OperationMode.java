// Stand-in for the host's scripting model: which kind of code (access control domain) runs on the
// thread; a script runner sets it for its run; see README, "Stand-ins".
package jetbrains.youtrack.scripts.model;

import jetbrains.charisma.customfields.accessControl.AccessControlDomain;

public class OperationMode {
  private static final ThreadLocal<AccessControlDomain> CURRENT = new ThreadLocal<AccessControlDomain>();

  /** The domain of the thread's running script, else WORKFLOW. */
  public AccessControlDomain getCurrentControlDomain() {
    AccessControlDomain domain = CURRENT.get();
    return domain == null ? AccessControlDomain.WORKFLOW : domain;
  }

  /** Makes the domain current; returns the previous one, to be given to restore. */
  public static AccessControlDomain enter(AccessControlDomain domain) {
    AccessControlDomain previous = CURRENT.get();
    CURRENT.set(domain);
    return previous;
  }

  public static void restore(AccessControlDomain previous) {
    if (previous == null) {
      CURRENT.remove();
    } else {
      CURRENT.set(previous);
    }
  }
}
