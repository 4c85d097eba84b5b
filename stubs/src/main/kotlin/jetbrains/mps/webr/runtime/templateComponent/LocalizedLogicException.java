// Stand-in for the host's web runtime: a logic error whose message is a localized text; see README, "Stand-ins".
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.mps.internationalization.runtime.Localization;

public class LocalizedLogicException extends LogicException {
  private final Localization localization;

  /**
   * The message is the cause's.
   */
  public LocalizedLogicException(Throwable cause) {
    super(cause == null ? null : cause.getLocalizedMessage(), cause);
    this.localization = null;
  }

  public LocalizedLogicException(Localization localization) {
    this(localization, null);
  }

  public LocalizedLogicException(Localization localization, Throwable cause) {
    super(null, cause);
    this.localization = localization;
  }

  /**
   * The localized text, rendered when asked for.
   */
  @Override
  public String getMessage() {
    return localization != null ? localization.getDefaultMessage() : super.getMessage();
  }
}
