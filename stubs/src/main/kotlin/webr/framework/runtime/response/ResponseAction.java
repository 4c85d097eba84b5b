// Stand-in for the host's web framework: writes an action's answer.
package webr.framework.runtime.response;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public interface ResponseAction {
  void doAction(HttpServletResponse response) throws IOException;
}
