// Stand-in for the host's script loaders: a shipped script read from a URL (a classpath resource
// or a file); see README, "Stand-ins".
package jetbrains.youtrack.scripts.loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;

/**
 * Pairs a full name with a URL; setters chain, and getBody opens a new stream each call, throwing
 * when the URL is null.
 */
public class ScriptFile implements ScriptSource {
  private final String fullName;
  private final URL url;
  private int version;
  private boolean autoAttached;
  private String title;

  public ScriptFile(String fullName, URL url) {
    this.fullName = fullName;
    this.url = url;
  }

  public ScriptFile setVersion(int version) {
    this.version = version;
    return this;
  }

  public ScriptFile setAutoAttached(boolean autoAttached) {
    this.autoAttached = autoAttached;
    return this;
  }

  public ScriptFile setTitle(String title) {
    this.title = title;
    return this;
  }

  public String getName() {
    return fullName;
  }

  public InputStream getBody() {
    if (url == null) {
      throw new IllegalStateException("Script " + fullName + " has no source");
    }
    try {
      return url.openStream();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public int getVersion() {
    return version;
  }

  public boolean isAutoAttached() {
    return autoAttached;
  }

  public String getTitle() {
    return title;
  }

  @Override
  public String toString() {
    return fullName + " (" + url + ")";
  }
}
