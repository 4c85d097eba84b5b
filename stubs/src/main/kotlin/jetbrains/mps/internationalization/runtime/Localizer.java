// Stand-in for the host's localization runtime: the "localizer" bean; a key is its own message, its {n} places filled; see README, "Stand-ins".
package jetbrains.mps.internationalization.runtime;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Localizer {
  private static final Localizer PLAIN = new Localizer();

  /**
   * The "localizer" bean, or a plain localizer while there is no such bean.
   */
  static Localizer current() {
    Localizer bean = ServiceLocator.<Localizer>tryGetBean("localizer");
    return bean != null ? bean : PLAIN;
  }

  /**
   * There are no message files: the key is the message, with argument n in each {n} place.
   */
  public String localizedMsg(String key, Object... args) {
    return new Message(key).substituteParams(args);
  }

  /**
   * Writes the message into the builder: its text as it is, and in each {n} place argument n,
   * either a closure that writes the place itself or a value written HTML-escaped.
   */
  @SuppressWarnings("unchecked")
  public void localizedMsgForTemplateContent(String key, final TBuilderContext context, Object... args) {
    final Object[] params = args == null ? new Object[0] : args;
    new Message(key).split(new Message.Sink() {
      public void literal(String s) {
        context.append(s);
      }

      public void place(int index, String original) {
        if (index >= params.length) {
          context.append(original);
        } else if (params[index] instanceof _FunctionTypes._void_P1_E0) {
          ((_FunctionTypes._void_P1_E0<TBuilderContext>) params[index]).invoke(context);
        } else {
          context.append(HtmlStringUtil.html(Message.render(params[index])));
        }
      }
    });
  }
}
