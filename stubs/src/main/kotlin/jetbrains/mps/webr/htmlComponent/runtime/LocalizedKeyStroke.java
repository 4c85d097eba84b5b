// Stand-in for the host's web components: a named keyboard shortcut with its key combination per operating system; see README, "Stand-ins".
package jetbrains.mps.webr.htmlComponent.runtime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.mps.webr.runtime.util.UserOS;

public class LocalizedKeyStroke {
  private final String id;
  private String name;
  private final Map<UserOS, String> bindings = new LinkedHashMap<UserOS, String>();

  /**
   * @param id the shortcut's id, also the localizer key of its description
   */
  public LocalizedKeyStroke(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Binds the key combination (e.g. "Ctrl+S") for that operating system; a null os binds it for
   * every system that has no binding of its own.
   */
  public void bind(UserOS os, String keys) {
    bindings.put(os, keys);
  }

  /**
   * Every binding; the key null stands for every other system.
   */
  public Map<UserOS, String> getBindings() {
    return Collections.unmodifiableMap(bindings);
  }
}
