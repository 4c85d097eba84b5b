// Stand-in for the host's change events: which event marker is active on a thread; see README, "Stand-ins".
package jetbrains.charisma.event;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Bean "eventIssueListener". Keeps, per thread, the markers added and not yet removed.
 */
public class EventIssueListener {
  private static final ThreadLocal<Deque<EventMarker>> MARKERS = ThreadLocal.withInitial(ArrayDeque::new);

  /**
   * The marker added last on this thread and not yet removed, or null.
   */
  public EventMarker getCurrentMarkerAdded() {
    return MARKERS.get().peek();
  }

  static void pushMarker(EventMarker marker) {
    MARKERS.get().push(marker);
  }

  static void popMarker(EventMarker marker) {
    MARKERS.get().removeFirstOccurrence(marker);
  }
}
