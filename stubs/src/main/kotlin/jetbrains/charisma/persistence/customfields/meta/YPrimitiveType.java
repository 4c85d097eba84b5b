// Stand-in for the host's script data model: the primitive types of script field requirements and
// the value type each one stands for; see README, "Stand-ins".
package jetbrains.charisma.persistence.customfields.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class YPrimitiveType extends YType {
  /**
   * Script type names (the strings of the scripting API, e.g. entities.Field.dateType = "instant")
   * and the value type of simple fields and properties each one means. The last names are the
   * spellings that value types and stored property types have themselves.
   */
  private static final Map<String, String> PRIMITIVE_TYPES = new LinkedHashMap<String, String>();
  private static final int SCRIPT_TYPE_COUNT;

  static {
    PRIMITIVE_TYPES.put("string", "string");
    PRIMITIVE_TYPES.put("text", "text");
    PRIMITIVE_TYPES.put("int", "integer");
    PRIMITIVE_TYPES.put("float", "float");
    PRIMITIVE_TYPES.put("instant", "date");
    PRIMITIVE_TYPES.put("dateTime", "dateTime");
    PRIMITIVE_TYPES.put("period", "period");
    PRIMITIVE_TYPES.put("boolean", "boolean");
    PRIMITIVE_TYPES.put("long", "long");
    SCRIPT_TYPE_COUNT = PRIMITIVE_TYPES.size();
    // other spellings
    PRIMITIVE_TYPES.put("integer", "integer");
    PRIMITIVE_TYPES.put("double", "float");
    PRIMITIVE_TYPES.put("date", "date");
    PRIMITIVE_TYPES.put("date and time", "dateTime");
  }

  @XmlAttribute
  private String primitiveTypeName;

  protected YPrimitiveType() {
  }

  public YPrimitiveType(String name) {
    super(name);
    this.primitiveTypeName = getPrimitiveTypeName(name);
  }

  /** Every primitive type name that scripts may use in requirements. */
  public static Collection<String> getPrimitiveTypes() {
    return Collections.unmodifiableSet(PRIMITIVE_TYPES.keySet());
  }

  /**
   * The value type a primitive type name stands for, matched ignoring case (so Java property types
   * such as "String" or "Long" map too). A name that is no primitive type is returned as it is.
   */
  public static String getPrimitiveTypeName(String typeName) {
    if (typeName == null) {
      return null;
    }
    String exact = PRIMITIVE_TYPES.get(typeName);
    if (exact != null) {
      return exact;
    }
    for (Map.Entry<String, String> e : PRIMITIVE_TYPES.entrySet()) {
      if (e.getKey().equalsIgnoreCase(typeName)) {
        return e.getValue();
      }
    }
    return typeName;
  }

  /** The script type name for a value type ("date" gives "instant"), or null if none. */
  public static String findScriptTypeName(String valueType) {
    for (Map.Entry<String, String> e : PRIMITIVE_TYPES.entrySet()) {
      if (e.getValue().equalsIgnoreCase(valueType) || e.getKey().equalsIgnoreCase(valueType)) {
        return e.getKey();
      }
    }
    return null;
  }

  /** The primitive types by their script names (no other spellings). */
  public static Collection<YPrimitiveType> all() {
    Collection<YPrimitiveType> result = new ArrayList<YPrimitiveType>();
    for (String name : PRIMITIVE_TYPES.keySet()) {
      if (result.size() == SCRIPT_TYPE_COUNT) {
        break;
      }
      result.add(new YPrimitiveType(name));
    }
    return result;
  }

  public String getPrimitiveTypeName() {
    return primitiveTypeName;
  }
}
