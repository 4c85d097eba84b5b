// Stand-in for the host's old data API: entity helpers; see README, "Stand-ins".
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;

public class EntityOperations {
  public static boolean equals(Object a, Object b) {
    if (a == b) {
      return true;
    }
    if (a == null || b == null) {
      return false;
    }
    return a.equals(b);
  }

  public static <T extends Entity> void remove(Entity e) {
    if (e != null) {
      e.delete();
    }
  }

  public static boolean isRemoved(Entity e) {
    return e == null || (e instanceof TransientEntity && ((TransientEntity) e).isRemoved());
  }

  public static boolean isNew(Entity e) {
    return e instanceof TransientEntity && ((TransientEntity) e).isNew();
  }

  public static boolean hasChanges(TransientEntity e) {
    return e != null && e.hasChanges();
  }

  public static boolean hasChanges(TransientEntity e, String property) {
    return e != null && e.hasChanges(property);
  }

  public static boolean hasChanges(TransientEntity e, String[] properties) {
    if (e == null) {
      return false;
    }
    for (String p : properties) {
      if (e.hasChanges(p)) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasChangesExcepting(TransientEntity e, String[] properties) {
    return e != null && e.hasChangesExcepting(properties);
  }
}
