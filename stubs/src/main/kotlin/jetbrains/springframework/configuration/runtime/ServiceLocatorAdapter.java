// Stand-in for the host's bean lookup: a bean whose onAfterInit the start calls once every bean exists.
package jetbrains.springframework.configuration.runtime;

import java.util.Collections;
import java.util.List;

public abstract class ServiceLocatorAdapter {
  protected List<String> dependees = Collections.emptyList();

  public List<String> getDependees() {
    return dependees;
  }

  public void setDependees(List<String> dependees) {
    this.dependees = dependees;
  }

  public void onAfterInit() {
  }
}
