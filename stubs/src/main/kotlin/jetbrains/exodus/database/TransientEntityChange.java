// Stand-in for the host's data store: one entity's change in a flush.
package jetbrains.exodus.database;

import java.util.Set;

public class TransientEntityChange {
  private final TransientEntity entity;
  private final EntityChangeType changeType;
  private final Set<String> changedProperties;
  private final Set<String> changedLinks;

  public TransientEntityChange(TransientEntity entity, EntityChangeType changeType, Set<String> changedProperties, Set<String> changedLinks) {
    this.entity = entity;
    this.changeType = changeType;
    this.changedProperties = changedProperties;
    this.changedLinks = changedLinks;
  }

  public TransientEntity getTransientEntity() {
    return entity;
  }

  public EntityChangeType getChangeType() {
    return changeType;
  }

  public Set<String> getChangedProperties() {
    return changedProperties;
  }

  public Set<String> getChangedLinks() {
    return changedLinks;
  }

  public String toString() {
    return changeType + " " + entity;
  }
}
