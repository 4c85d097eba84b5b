// Stand-in for the host's web runtime: an error in the application's logic, shown to the user; see README, "Stand-ins".
package jetbrains.mps.webr.runtime.templateComponent;

public class LogicException extends RuntimeException {
  public LogicException(String message) {
    super(message);
  }

  public LogicException(String message, Throwable cause) {
    super(message, cause);
  }
}
