// Stand-in for the host's web framework: escapes text for HTML; see README, "Stand-ins".
package webr.framework.function;

public class HtmlStringUtil {
  /**
   * The text with &amp;, &lt;, &gt;, &quot; and ' escaped; null gives an empty string.
   */
  public static String html(String s) {
    if (s == null) {
      return "";
    }
    StringBuilder result = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&':
          result.append("&amp;");
          break;
        case '<':
          result.append("&lt;");
          break;
        case '>':
          result.append("&gt;");
          break;
        case '"':
          result.append("&quot;");
          break;
        case '\'':
          result.append("&#39;");
          break;
        default:
          result.append(c);
      }
    }
    return result.toString();
  }
}
