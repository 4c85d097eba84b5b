// Stand-in for the host's data model metadata: the properties and links of an entity type,
// its supertype's included.
package jetbrains.exodus.query.metadata;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.jetbrains.teamsys.dnq.database.EntityModel;

/**
 * Xodus declares EntityMetaData as an interface, but this stub is a concrete class holding one
 * type's property table.
 */
public class EntityMetaData {
  private final String type;
  private final Map<String, PropertyMetaData> properties = new ConcurrentHashMap<>();

  public EntityMetaData(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }

  public String getSuperType() {
    return EntityModel.INSTANCE.superTypeOf(type);
  }

  public void add(PropertyMetaData property) {
    properties.putIfAbsent(property.getName(), property);
  }

  public PropertyMetaData getPropertyMetaData(String name) {
    PropertyMetaData own = properties.get(name);
    if (own != null || getSuperType() == null) {
      return own;
    }
    return ModelMetaData.getInstance().getOrCreate(getSuperType()).getPropertyMetaData(name);
  }

  public AssociationEndMetaData getAssociationEndMetaData(String name) {
    PropertyMetaData p = getPropertyMetaData(name);
    return p instanceof AssociationEndMetaData ? (AssociationEndMetaData) p : null;
  }
}
