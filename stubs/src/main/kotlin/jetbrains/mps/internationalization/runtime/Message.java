// Stand-in for the host's localization runtime: a message text whose {n} places take arguments; see README, "Stand-ins".
package jetbrains.mps.internationalization.runtime;

import java.util.Arrays;

public class Message {
  private final String text;

  public Message(String text) {
    this.text = text;
  }

  /**
   * The text with each {n} replaced by argument n (String.valueOf, arrays listed). A place whose
   * number has no argument, and any other brace, stays as it is.
   */
  public String substituteParams(Object... params) {
    final StringBuilder result = new StringBuilder();
    final Object[] args = params == null ? new Object[0] : params;
    split(new Sink() {
      public void literal(String s) {
        result.append(s);
      }

      public void place(int index, String original) {
        if (index < args.length) {
          result.append(render(args[index]));
        } else {
          result.append(original);
        }
      }
    });
    return result.toString();
  }

  static String render(Object arg) {
    if (arg instanceof Object[]) {
      return Arrays.deepToString((Object[]) arg);
    }
    return String.valueOf(arg);
  }

  interface Sink {
    void literal(String s);

    void place(int index, String original);
  }

  /**
   * Walks the text, reporting literal runs and {n} places in order.
   */
  void split(Sink sink) {
    int i = 0;
    int literalStart = 0;
    while (i < text.length()) {
      if (text.charAt(i) == '{') {
        int j = i + 1;
        while (j < text.length() && Character.isDigit(text.charAt(j))) {
          j++;
        }
        if (j > i + 1 && j < text.length() && text.charAt(j) == '}' && j - i - 1 <= 9) {
          if (literalStart < i) {
            sink.literal(text.substring(literalStart, i));
          }
          sink.place(Integer.parseInt(text.substring(i + 1, j)), text.substring(i, j + 1));
          i = j + 1;
          literalStart = i;
          continue;
        }
      }
      i++;
    }
    if (literalStart < text.length()) {
      sink.literal(text.substring(literalStart));
    }
  }
}
