// Stand-in for the host's web runtime: the "typeConvertManager" bean, turning request strings into typed values; see README, "Stand-ins".
package jetbrains.mps.webr.runtime.converter;

import jetbrains.exodus.database.TransientEntityStoreImpl;
import jetbrains.exodus.entitystore.Entity;

public class TypeConvertManager {
  /**
   * The value as an instance of the named class: String, Integer/int, Long/long, Boolean/boolean,
   * Double/double, Float/float, or an entity (by its id; null when there is no such entity). Null
   * stays null, and so does an empty string for any type but String.
   */
  public Object fromString(String value, String className) {
    if (value == null) {
      return null;
    }
    if (String.class.getName().equals(className)) {
      return value;
    }
    String s = value.trim();
    if (s.isEmpty()) {
      return null;
    }
    switch (className) {
      case "java.lang.Integer":
      case "int":
        return Integer.valueOf(s);
      case "java.lang.Long":
      case "long":
        return Long.valueOf(s);
      case "java.lang.Boolean":
      case "boolean":
        return Boolean.valueOf(s);
      case "java.lang.Double":
      case "double":
        return Double.valueOf(s);
      case "java.lang.Float":
      case "float":
        return Float.valueOf(s);
      default:
        if (isEntityClass(className)) {
          return TransientEntityStoreImpl.getInstance().getPersistentStore().getEntity(s);
        }
        throw new IllegalArgumentException("Can't convert a string to " + className);
    }
  }

  private static boolean isEntityClass(String className) {
    try {
      return Entity.class.isAssignableFrom(Class.forName(className, false, TypeConvertManager.class.getClassLoader()));
    } catch (ClassNotFoundException e) {
      return false;
    }
  }
}
