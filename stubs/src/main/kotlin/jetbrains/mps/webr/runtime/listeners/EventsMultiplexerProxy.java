// Stand-in for the host's web runtime: the "eventsMultiplexerProxy" bean, registering per-entity-type listeners with the store; see README, "Stand-ins".
package jetbrains.mps.webr.runtime.listeners;

import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;

public class EventsMultiplexerProxy {
  public void addListener(String entityType, EntityAdapter<?> listener) {
    EventsMultiplexerLegacy.getInstance().addListener(entityType, listener);
  }

  public void removeListener(String entityType, EntityAdapter<?> listener) {
    EventsMultiplexerLegacy.getInstance().removeListener(entityType, listener);
  }
}
