// Stand-in for the host's feature switches: a named flag bean; see README, "Stand-ins".
package jetbrains.youtrack.api.features;

/**
 * A feature that is on or off, e.g. bean "workflowParametrization" (declared enabled).
 */
public class FeatureFlag {
  private final String name;
  private final boolean enabled;

  public FeatureFlag(String name, boolean enabled) {
    this.name = name;
    this.enabled = enabled;
  }

  public String getName() {
    return name;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
