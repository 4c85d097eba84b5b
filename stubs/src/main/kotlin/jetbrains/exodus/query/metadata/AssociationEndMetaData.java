// Stand-in for the host's data model metadata: one end of a link between entity types.
package jetbrains.exodus.query.metadata;

public class AssociationEndMetaData implements PropertyMetaData {
  private final String name;
  private final String oppositeType;
  private final boolean multiple;

  public AssociationEndMetaData(String name, String oppositeType, boolean multiple) {
    this.name = name;
    this.oppositeType = oppositeType;
    this.multiple = multiple;
  }

  public String getName() {
    return name;
  }

  public boolean isMultiple() {
    return multiple;
  }

  public EntityMetaData getOppositeEntityMetaData() {
    return ModelMetaData.getInstance().getOrCreate(oppositeType);
  }
}
