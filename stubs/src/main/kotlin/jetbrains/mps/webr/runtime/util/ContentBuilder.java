// Stand-in for the host's web runtime: builds a text (HTML) with a closure over a text builder; see README, "Stand-ins".
package jetbrains.mps.webr.runtime.util;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import webr.framework.textBuilder.TBuilderContext;

public class ContentBuilder {
  /**
   * Runs the body on a fresh builder and returns what it wrote. With formatted false, the
   * builder's indentation and line breaks are left out, so the text comes out on one line.
   */
  public static String toString(_FunctionTypes._void_P1_E0<? super TBuilderContext> body, boolean formatted) {
    TBuilderContext context = new TBuilderContext(formatted);
    body.invoke(context);
    return context.getText();
  }
}
