// Stand-in for the host's script loaders: a shipped script: its full name "package/rule", its text,
// and what a package made for it gets (version, auto-attach, title); see README, "Stand-ins".
package jetbrains.youtrack.scripts.loader;

import java.io.InputStream;

public interface ScriptSource {
  String getName();

  /** The text, read anew on each call (UTF-8). */
  InputStream getBody();

  int getVersion();

  boolean isAutoAttached();

  String getTitle();
}
