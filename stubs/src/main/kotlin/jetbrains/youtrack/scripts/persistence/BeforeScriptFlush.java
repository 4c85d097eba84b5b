// Stand-in for the host's scripts: a hook the host calls for each new or changed Script entity
// before a flush (see ScriptFlushListener); see README, "Stand-ins".
package jetbrains.youtrack.scripts.persistence;

import jetbrains.exodus.entitystore.Entity;

public interface BeforeScriptFlush {
  void beforeFlush(Entity script);
}
