// Stand-in for the host's script wrappers: stores script numbers and strings as the value type
// wants them (integer: Integer, float: Double, date, date-time and long: Long millis, boolean,
// strings and periods: String); see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType;

final class PrimitiveValues {
  private PrimitiveValues() {
  }

  static Object toStored(Object value, String typeName) {
    if (value == null) {
      return null;
    }
    String type = YPrimitiveType.getPrimitiveTypeName(typeName);
    if (type == null) {
      return value;
    }
    switch (type) {
      case "integer":
        return value instanceof Number ? (Object) ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
      case "float":
        return value instanceof Number ? (Object) ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
      case "date":
      case "dateTime":
      case "long":
        return value instanceof Number ? (Object) ((Number) value).longValue() : Long.valueOf(value.toString().trim());
      case "boolean":
        return value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim());
      case "string":
      case "text":
      case "period":
        return value.toString();
      default:
        return value;
    }
  }
}
