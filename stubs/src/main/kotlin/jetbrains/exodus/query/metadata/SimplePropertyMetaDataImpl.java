// Stand-in for the host's data model metadata: a plain (primitive) property.
package jetbrains.exodus.query.metadata;

public class SimplePropertyMetaDataImpl implements PropertyMetaData {
  private final String name;
  private final String primitiveType;

  public SimplePropertyMetaDataImpl(String name, String primitiveType) {
    this.name = name;
    this.primitiveType = primitiveType;
  }

  public String getName() {
    return name;
  }

  public String getPrimitiveType() {
    return primitiveType;
  }
}
