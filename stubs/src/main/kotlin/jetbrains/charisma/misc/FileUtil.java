// Stand-in for the host's file helpers: temporary files; see README, "Stand-ins".
package jetbrains.charisma.misc;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class FileUtil {
  /**
   * A new empty file in the temporary directory, deleted at exit unless deleted before.
   */
  public static File createTempFile(String prefix, String suffix) {
    try {
      File file = File.createTempFile(prefix, suffix);
      file.deleteOnExit();
      return file;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
