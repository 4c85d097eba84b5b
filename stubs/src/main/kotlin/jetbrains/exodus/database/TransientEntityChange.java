// Stand-in for the host's data store: one entity's change in a flush.
package jetbrains.exodus.database;

public class TransientEntityChange {
  private final TransientEntity entity;
  private final EntityChangeType changeType;

  public TransientEntityChange(TransientEntity entity, EntityChangeType changeType) {
    this.entity = entity;
    this.changeType = changeType;
  }

  public TransientEntity getTransientEntity() {
    return entity;
  }

  public EntityChangeType getChangeType() {
    return changeType;
  }

  public String toString() {
    return changeType + " " + entity;
  }
}
