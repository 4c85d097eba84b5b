// Stand-in for the host's change events: the module asks it to publish a context's change messages; see README, "Stand-ins".
package jetbrains.charisma.event;

import jetbrains.charisma.context.StatefulContext;

public class EventProducer {
  /**
   * Does nothing: the stand-in's contexts carry no change messages (and the stand-in sends no mail).
   */
  public void publishMessages(StatefulContext context) {
  }
}
