// Stand-in for the host's web runtime: the operating system of a user's browser, for key bindings; see README, "Stand-ins".
package jetbrains.mps.webr.runtime.util;

public enum UserOS {
  WINDOWS,
  MACINTOSH,
  LINUX,
  OTHER
}
