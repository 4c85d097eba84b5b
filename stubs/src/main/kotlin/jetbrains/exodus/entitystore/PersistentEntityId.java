// Stand-in for the host's data store: the id of a stored entity, "typeId-localId".
package jetbrains.exodus.entitystore;

public class PersistentEntityId implements EntityId {
  private final int typeId;
  private final long localId;

  public PersistentEntityId(int typeId, long localId) {
    this.typeId = typeId;
    this.localId = localId;
  }

  public static PersistentEntityId fromString(String id) {
    int dash = id.indexOf('-');
    return new PersistentEntityId(Integer.parseInt(id.substring(0, dash)), Long.parseLong(id.substring(dash + 1)));
  }

  public int getTypeId() {
    return typeId;
  }

  public long getLocalId() {
    return localId;
  }

  public int compareTo(EntityId o) {
    int c = Integer.compare(typeId, o.getTypeId());
    return c != 0 ? c : Long.compare(localId, o.getLocalId());
  }

  public boolean equals(Object o) {
    return o instanceof EntityId && ((EntityId) o).getTypeId() == typeId && ((EntityId) o).getLocalId() == localId;
  }

  public int hashCode() {
    return typeId * 31 + Long.hashCode(localId);
  }

  public String toString() {
    return typeId + "-" + localId;
  }
}
