// Stand-in for the host's collections runtime: joins elements into a string; see README, "Stand-ins".
package jetbrains.mps.internal.collections.runtime;

public class IterableUtils {
  public static String join(Iterable<?> iterable, String separator) {
    StringBuilder result = new StringBuilder();
    if (iterable != null) {
      boolean first = true;
      for (Object o : iterable) {
        if (!first) {
          result.append(separator);
        }
        result.append(o);
        first = false;
      }
    }
    return result.toString();
  }
}
