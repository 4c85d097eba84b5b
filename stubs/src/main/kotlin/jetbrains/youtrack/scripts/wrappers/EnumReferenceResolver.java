// Stand-in for the host's script wrappers: finds the entity of a type that a script names by a
// string (a login, an id...); the value resolve util takes one bean per type; see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import jetbrains.exodus.entitystore.Entity;

public interface EnumReferenceResolver<T> {
  String getTypeName();

  /** The value the reference names (in the project, when one is given), or null. */
  T resolve(String reference, Entity project);
}
