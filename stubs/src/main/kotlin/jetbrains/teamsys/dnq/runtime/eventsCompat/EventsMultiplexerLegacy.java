// Stand-in for the host's old data API: registers per-entity-type listeners with the store.
package jetbrains.teamsys.dnq.runtime.eventsCompat;

import jetbrains.exodus.database.TransientEntityStoreImpl;
import jetbrains.exodus.entitystore.EntityAdapter;

public class EventsMultiplexerLegacy {
  private static final EventsMultiplexerLegacy INSTANCE = new EventsMultiplexerLegacy();

  public static EventsMultiplexerLegacy getInstance() {
    return INSTANCE;
  }

  public void addListener(String entityType, EntityAdapter listener) {
    TransientEntityStoreImpl.getInstance().addEntityListener(entityType, listener);
  }

  public void removeListener(String entityType, EntityAdapter listener) {
    TransientEntityStoreImpl.getInstance().removeEntityListener(entityType, listener);
  }

  public static void removeListenerSafe(String entityType, EntityAdapter listener) {
    if (listener != null) {
      INSTANCE.removeListener(entityType, listener);
    }
  }
}
