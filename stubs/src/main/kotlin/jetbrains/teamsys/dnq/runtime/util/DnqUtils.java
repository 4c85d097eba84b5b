// Stand-in for the host's old data API: the store, the current transaction and the persistent
// class instances; see README, "Stand-ins".
package jetbrains.teamsys.dnq.runtime.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityModel;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientEntityStoreImpl;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;

public class DnqUtils {
  private static final Map<String, BasePersistentClassImpl> persistentClasses = new ConcurrentHashMap<>();

  public static TransientEntityStore getTransientStore() {
    return TransientEntityStoreImpl.getInstance();
  }

  public static TransientStoreSession getCurrentTransientSession() {
    return TransientEntityStoreImpl.getInstance().requireSession();
  }

  public static void setPersistentClassInstance(String entityType, BasePersistentClassImpl instance) {
    persistentClasses.put(entityType, instance);
  }

  /** The persistent class of the entity's own type (or of entityType when the entity is null), or of its nearest supertype that has one. */
  @SuppressWarnings("unchecked")
  public static <T> T getPersistentClassInstance(Entity entity, String entityType) {
    String type = entity != null ? entity.getType() : entityType;
    for (String t : EntityModel.INSTANCE.lineage(type)) {
      BasePersistentClassImpl instance = persistentClasses.get(t);
      if (instance != null) {
        return (T) instance;
      }
    }
    throw new IllegalStateException("No persistent class for " + type);
  }

  /** The entity type whose persistent class is of the given class. */
  public static String getEntityType(Class<?> persistentClass) {
    for (Map.Entry<String, BasePersistentClassImpl> e : persistentClasses.entrySet()) {
      if (e.getValue().getClass() == persistentClass) {
        return e.getKey();
      }
    }
    throw new IllegalStateException("No entity type for " + persistentClass.getName());
  }

  public static boolean _instanceOf(Entity entity, String entityType) {
    return entity != null && EntityModel.INSTANCE.isA(entity.getType(), entityType);
  }

  public static Entity cast(Entity entity, String entityType) {
    if (entity != null && !_instanceOf(entity, entityType)) {
      throw new ClassCastException(entity.getType() + " is not " + entityType);
    }
    return entity;
  }

  public static Entity as(Object value, String entityType) {
    return value instanceof Entity && _instanceOf((Entity) value, entityType) ? (Entity) value : null;
  }
}
