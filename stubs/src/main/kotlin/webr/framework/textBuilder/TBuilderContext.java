// Stand-in for the host's web framework: collects text with indentation and line breaks; see README, "Stand-ins".
package webr.framework.textBuilder;

public class TBuilderContext {
  private static final String INDENT = "  ";

  private final StringBuilder text = new StringBuilder();
  private final boolean formatted;
  private int indent;

  /**
   * @param formatted whether appendIndent and appendNewLine write anything; when false the text
   *                  comes out on one line.
   */
  public TBuilderContext(boolean formatted) {
    this.formatted = formatted;
  }

  public void append(String s) {
    text.append(s);
  }

  public void appendIndent() {
    if (formatted) {
      for (int i = 0; i < indent; i++) {
        text.append(INDENT);
      }
    }
  }

  public void appendNewLine() {
    if (formatted) {
      text.append('\n');
    }
  }

  public void increaseIndent() {
    indent++;
  }

  public void decreaseIndent() {
    if (indent > 0) {
      indent--;
    }
  }

  public String getText() {
    return text.toString();
  }
}
