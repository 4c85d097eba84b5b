// Stand-in for the host's data model metadata: what each entity type holds, as its Xd class
// declares it (kotlinx.dnq delegates register here) or the stand-in adds.
package jetbrains.exodus.query.metadata;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModelMetaData {
  private static final ModelMetaData INSTANCE = new ModelMetaData();
  private final Map<String, EntityMetaData> types = new ConcurrentHashMap<>();

  public static ModelMetaData getInstance() {
    return INSTANCE;
  }

  public EntityMetaData getOrCreate(String type) {
    return types.computeIfAbsent(type, EntityMetaData::new);
  }

  /** The metadata of a known entity type, or null. */
  public EntityMetaData getEntityMetaData(String type) {
    return types.get(type);
  }
}
