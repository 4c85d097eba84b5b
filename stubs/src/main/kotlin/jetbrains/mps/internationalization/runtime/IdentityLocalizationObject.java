// Stand-in for the host's localization runtime: a literal text that needs no translation; see README, "Stand-ins".
package jetbrains.mps.internationalization.runtime;

public class IdentityLocalizationObject implements Localization {
  private final String text;

  public IdentityLocalizationObject(String text) {
    this.text = text;
  }

  public String getDefaultMessage() {
    return text;
  }
}
