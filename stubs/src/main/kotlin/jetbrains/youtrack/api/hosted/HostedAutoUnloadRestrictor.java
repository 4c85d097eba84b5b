// Stand-in for the host's hosted mode: beans that may forbid unloading an idle instance; see README, "Stand-ins".
package jetbrains.youtrack.api.hosted;

/**
 * An instance may be unloaded only when every bean of this type answers true.
 */
public interface HostedAutoUnloadRestrictor {
  boolean canAutoUnload();
}
