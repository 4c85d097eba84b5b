// Stand-in for the host's change events: a marker put on the changes a thread makes; see README, "Stand-ins".
package jetbrains.charisma.event;

/**
 * E.g. bean "silentApplyEventMarker": while added, the changes the thread makes are marked with it
 * (the silent marker means "send no notifications"). add() and remove() nest.
 */
public class EventMarker {
  private final String name;

  public EventMarker(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void add() {
    EventIssueListener.pushMarker(this);
  }

  public void remove() {
    EventIssueListener.popMarker(this);
  }

  @Override
  public String toString() {
    return name;
  }
}
