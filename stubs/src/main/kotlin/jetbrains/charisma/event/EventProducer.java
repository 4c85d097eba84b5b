// Stand-in for the host's change events: publishes the change messages of a context; see README, "Stand-ins".
package jetbrains.charisma.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.charisma.context.StatefulContext;

/**
 * Published messages are kept in order (the stand-in sends no mail); getPublished() lists them.
 */
public class EventProducer {
  private final List<Object> published = new CopyOnWriteArrayList<Object>();

  /**
   * Publishes the messages pending in the context; a null context has none.
   */
  public void publishMessages(StatefulContext context) {
    if (context != null) {
      published.addAll(context.takePendingMessages());
    }
  }

  public List<Object> getPublished() {
    return new ArrayList<Object>(published);
  }
}
