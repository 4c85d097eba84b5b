// Stand-in for the host's localization: beans told when the server locale changes; see README, "Stand-ins".
package jetbrains.youtrack.api.l10n;

import java.util.Locale;

/**
 * On a server locale switch YouTrackLocalizer calls toLocale() of every bean of this type, in
 * ascending getOrdinal() order.
 */
public interface ITranslator {
  void toLocale(Locale fromLocale, Locale toLocale);

  int getOrdinal();
}
