// Stand-in for the host's localization runtime: texts rendered one after another; see README, "Stand-ins".
package jetbrains.mps.internationalization.runtime;

import java.util.ArrayList;
import java.util.List;

public class CompositeLocalizationObject implements Localization {
  private final List<Localization> parts = new ArrayList<Localization>();

  public void append(Localization part) {
    parts.add(part);
  }

  public String getDefaultMessage() {
    StringBuilder result = new StringBuilder();
    for (Localization part : parts) {
      result.append(part.getDefaultMessage());
    }
    return result.toString();
  }
}
