// Stand-in for the host's request context: what one request did, for the messages sent about it; see README, "Stand-ins".
package jetbrains.charisma.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;

/**
 * The state-machine transitions selected in this request, per issue, and the change messages not
 * yet published (EventProducer.publishMessages takes them).
 */
public class StatefulContext {
  private final Map<String, List<String>> selectedTransitions = new LinkedHashMap<String, List<String>>();
  private final List<Object> pendingMessages = new ArrayList<Object>();

  public void addSelectedTransition(String eventName, Entity issue) {
    selectedTransitions.computeIfAbsent(issue.toIdString(), k -> new ArrayList<String>()).add(eventName);
  }

  public List<String> getSelectedTransitions(Entity issue) {
    List<String> result = selectedTransitions.get(issue.toIdString());
    return result == null ? Collections.<String>emptyList() : Collections.unmodifiableList(result);
  }

  public void addPendingMessage(Object message) {
    pendingMessages.add(message);
  }

  /**
   * Returns the pending messages and forgets them.
   */
  public List<Object> takePendingMessages() {
    List<Object> result = new ArrayList<Object>(pendingMessages);
    pendingMessages.clear();
    return result;
  }
}
