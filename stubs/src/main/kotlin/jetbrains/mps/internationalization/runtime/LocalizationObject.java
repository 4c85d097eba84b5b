// Stand-in for the host's localization runtime: a message key with its arguments, rendered by the localizer; see README, "Stand-ins".
package jetbrains.mps.internationalization.runtime;

public class LocalizationObject implements Localization {
  private final String key;
  private final Object[] args;

  public LocalizationObject(String key, Object... args) {
    this.key = key;
    // Kotlin callers pass an argument array without the spread operator, so it arrives as the
    // only argument; its elements are the arguments.
    if (args != null && args.length == 1 && args[0] instanceof Object[]) {
      this.args = (Object[]) args[0];
    } else {
      this.args = args;
    }
  }

  public String getDefaultMessage() {
    return Localizer.current().localizedMsg(key, args);
  }
}
