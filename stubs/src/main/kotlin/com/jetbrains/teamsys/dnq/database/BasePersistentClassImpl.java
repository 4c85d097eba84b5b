// Stand-in for the host's old data API: base of the persistent classes, one instance per entity
// type, registered by its run() (DnqUtils.setPersistentClassInstance).
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class BasePersistentClassImpl {
  public void run() {
  }

  protected Entity _constructor(String entityType) {
    return DnqUtils.getCurrentTransientSession().newEntity(entityType);
  }
}
