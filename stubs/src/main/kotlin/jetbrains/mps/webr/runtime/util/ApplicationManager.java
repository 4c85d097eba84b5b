// Stand-in for the host's web runtime: application-wide modes; see README, "Stand-ins".
package jetbrains.mps.webr.runtime.util;

public class ApplicationManager {
  /**
   * Debug mode is on while the system property "debugMode" is "true".
   */
  public static boolean isDebugMode() {
    return Boolean.getBoolean("debugMode");
  }
}
