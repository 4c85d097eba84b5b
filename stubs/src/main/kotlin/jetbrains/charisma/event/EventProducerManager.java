// Stand-in for the host's change events: bean "eventProducerManager"; see README, "Stand-ins".
package jetbrains.charisma.event;

public class EventProducerManager {
  private final EventProducer producer = new EventProducer();

  public EventProducer getProducer() {
    return producer;
  }
}
