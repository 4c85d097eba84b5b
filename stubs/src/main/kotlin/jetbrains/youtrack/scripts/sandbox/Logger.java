// Stand-in for the host's scripting sandbox: the console of scripts, written to the runner's log
// with the script in the log context (MDC); see README, "Stand-ins".
package jetbrains.youtrack.scripts.sandbox;

import org.apache.commons.logging.Log;

public class Logger {
  public static final String MDC_SCRIPT_ID_KEY = "scriptId";
  public static final String MDC_ROOT_SCRIPT_NAME_KEY = "rootScriptName";

  private final Log log;
  private final String scriptName;

  public Logger(Log log, String scriptName) {
    this.log = log;
    this.scriptName = scriptName;
  }

  public void log(Object... args) {
    info(args);
  }

  public void info(Object... args) {
    log.info(line(args));
  }

  public void debug(Object... args) {
    log.debug(line(args));
  }

  public void warn(Object... args) {
    log.warn(line(args));
  }

  public void error(Object... args) {
    log.error(line(args));
  }

  private String line(Object[] args) {
    StringBuilder sb = new StringBuilder("[").append(scriptName).append("]");
    for (Object a : args) {
      sb.append(' ').append(a == null ? "null" : org.mozilla.javascript.Context.toString(a));
    }
    return sb.toString();
  }
}
