// Stand-in for the host's request context: what one request did (the transitions it selected); see README, "Stand-ins".
package jetbrains.charisma.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;

/**
 * The state-machine transitions selected in this request, per issue.
 */
public class StatefulContext {
  private final Map<String, List<String>> selectedTransitions = new LinkedHashMap<String, List<String>>();

  public void addSelectedTransition(String eventName, Entity issue) {
    selectedTransitions.computeIfAbsent(issue.toIdString(), k -> new ArrayList<String>()).add(eventName);
  }

  public List<String> getSelectedTransitions(Entity issue) {
    List<String> result = selectedTransitions.get(issue.toIdString());
    return result == null ? Collections.<String>emptyList() : Collections.unmodifiableList(result);
  }
}
